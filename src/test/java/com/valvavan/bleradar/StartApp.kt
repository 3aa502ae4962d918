/*
 * Starts the local server and sets its URL property before building WelcomeActivity under
 * Robolectric, then prints every visible text and renders the laid-out decor view to a PNG while
 * the server is still running.
 */
package com.valvavan.bleradar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (`mvn -Pstart test`, see README): Robolectric is the Android host. It runs the
 * BLE Radar server stand-in, points the app at it, starts the launcher activity, prints the texts
 * the start screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The use block closes the server when the block ends, even if drawing or writing throws.
        startServer().use {
            val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            val root = activity.window.decorView
            println("BLE Radar start screen:")
            printTexts(root)
            // This relies on setup() having laid out the decor view, because createBitmap throws
            // on a width or height of zero.
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            // FileOutputStream does not create the target directory, so it must already exist. The
            // quality argument has no effect for PNG, which is lossless.
            File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }
    }

    /**
     * This is a depth-first walk. isShown is false when the view or any ancestor is not visible,
     * so returning early skips the whole hidden subtree.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            // An empty EditText falls back to its hint, while any other empty TextView gives ""
            // and the next line prints nothing for it.
            val text = view.text?.toString().orEmpty().ifEmpty { if (view is EditText) view.hint?.toString().orEmpty() else "" }
            if (text.isNotBlank()) println("  [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
