package com.privavo.brandmoji

import android.app.Activity
import android.graphics.drawable.TransitionDrawable
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.smc.inputmethod.indic.LatinIME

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

/**
 * What Android does when a text field of the app [pkg] gets focus: the keyboard service starts
 * input on that field and shows its input view, here in a window beside the field.
 */
class KeyboardSession(pkg: String) {
    val ime: LatinIME = Robolectric.buildService(LatinIME::class.java).create().get()
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val target = EditText(host)
    val editorInfo = EditorInfo()
    val inputView: View

    init {
        val connection = target.onCreateInputConnection(editorInfo)
        editorInfo.packageName = pkg
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(connection, editorInfo)
        shadowOf(Looper.getMainLooper()).idle()
        inputView = ime.onCreateInputView()
        val window = LinearLayout(host)
        window.orientation = LinearLayout.VERTICAL
        window.addView(target)
        window.addView(inputView)
        host.setContentView(window)
        ime.onStartInputView(editorInfo, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : View> view(id: Int): T = inputView.findViewById<T>(id)
}

/** Whether Glide has put its image into [view], faded in over the placeholder or not. */
fun loaded(view: ImageView) = view.drawable.let { it is GlideDrawable || (it as? TransitionDrawable)?.getDrawable(1) is GlideDrawable }
