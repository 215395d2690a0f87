/*
 * Stand-in for the host keyboard's key view, which is not in this repository: a text view whose
 * text colour follows the brand theme.
 */
package com.android.inputmethod.keyboard

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class MainKeyboardView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun setCustomTextColor(color: Int) {
        setTextColor(color)
    }
}
