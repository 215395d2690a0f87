package com.privavo.brandmoji

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's due tasks until [done] holds, while background work (Rx, HTTP, Glide) goes on. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
