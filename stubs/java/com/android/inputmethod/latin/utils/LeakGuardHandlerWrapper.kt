/*
 * Stand-in for the host keyboard's handler base, which is not in this repository: a main-thread
 * Handler that holds its owner weakly, so a pending message does not keep the owner alive.
 */
package com.android.inputmethod.latin.utils

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

open class LeakGuardHandlerWrapper<T : Any>(ownerInstance: T) : Handler(Looper.getMainLooper()) {
    private val ownerRef = WeakReference(ownerInstance)

    /** The owner, or null once it has been collected. */
    val ownerInstance: T?
        get() = ownerRef.get()
}
