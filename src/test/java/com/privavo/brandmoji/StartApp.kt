package com.privavo.brandmoji

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privavo.brandmoji.stubs.ApiServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here as Android does, under Robolectric; not a test, but run by the README's
 * start command. It starts the product API stand-in and points the base-URL setting at it,
 * launches the manifest's launcher activity, starts the keyboard service for a text field of
 * another app, and saves a screenshot of each screen to target/, printing its path and texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        ApiServer().use { api ->
            System.setProperty("brandmoji.api.url", api.url)
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
            show("launcher", launcher.window.decorView)
            show("keyboard", KeyboardSession("com.example.chat").host.window.decorView)
        }
    }

    private fun show(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: ${file.absolutePath}")
        println("  texts: " + texts(view).joinToString(" | "))
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
