/* Stand-in for the host keyboard's resource helper, which is not in this repository. */
package com.android.inputmethod.latin.utils

import android.content.res.Resources

object ResourceUtils {
    /** A third of the display's height, the height the keyboard's panels take. */
    fun getDefaultKeyboardHeight(res: Resources): Int = res.displayMetrics.heightPixels / 3
}
