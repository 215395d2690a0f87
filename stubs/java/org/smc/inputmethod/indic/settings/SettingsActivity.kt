/*
 * Stand-in for the host keyboard's settings screen, which is not in this repository: a plain
 * screen that opens and names itself.
 */
package org.smc.inputmethod.indic.settings

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.text = "Keyboard settings"
        setContentView(text)
    }
}
