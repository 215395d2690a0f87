/* Stand-in for the host keyboard's string helper, which is not in this repository. */
package com.android.inputmethod.latin.utils

object StringUtils {
    fun newSingleCodePointString(codePoint: Int): String = String(Character.toChars(codePoint))
}
