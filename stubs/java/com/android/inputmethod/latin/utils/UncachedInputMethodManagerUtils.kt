/*
 * Stand-in for the host keyboard's input method checks, which are not in this repository: it asks
 * the system each time whether this app's keyboard is enabled and whether it is the current one.
 */
package com.android.inputmethod.latin.utils

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

object UncachedInputMethodManagerUtils {
    fun isThisImeEnabled(context: Context, imm: InputMethodManager?): Boolean {
        return imm?.enabledInputMethodList?.any { it.packageName == context.packageName } ?: false
    }

    fun isThisImeCurrent(context: Context, imm: InputMethodManager?): Boolean {
        val current = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        return imm?.enabledInputMethodList?.any { it.packageName == context.packageName && it.id == current } ?: false
    }
}
