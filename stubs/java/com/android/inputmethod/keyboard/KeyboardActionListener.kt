/*
 * Stand-in for the host keyboard's key listener, which is not in this repository: what receives
 * the key codes of a keyboard view.
 */
package com.android.inputmethod.keyboard

interface KeyboardActionListener {
    fun onCodeInput(code: Int, x: Int, y: Int, isKeyRepeat: Boolean)

    fun onReleaseKey(code: Int, withSliding: Boolean)

    companion object {
        val EMPTY_LISTENER: KeyboardActionListener = object : KeyboardActionListener {
            override fun onCodeInput(code: Int, x: Int, y: Int, isKeyRepeat: Boolean) {}

            override fun onReleaseKey(code: Int, withSliding: Boolean) {}
        }
    }
}
