package com.dorromex.zhsm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorromex.zhsm.start.StartActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (mvn -B test -Dtest=StartApp): Robolectric hosts the app. This does the host's part only: it starts the
 * backend stand-in, points the app's settings at it, launches StartActivity as the launcher would, lets its timer open
 * MainActivity, then prints the texts on the screen and writes start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // Both calls come before StartActivity is built, so the app is already set up when it
        // starts.
        AppHost.pointAtServer()
        AppHost.hostServices()
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // This waits up to 5000 ms for the splash timer. Peeking leaves the started intent queued
        // for follow to use.
        assertTrue(AppHost.idleUntil(5000) { shadowOf(splash).peekNextStartedActivity() != null })
        val main = AppHost.follow(splash, MainActivity::class.java).get()
        // Two dialogs come in turn. The first is answered with agree, then the one after it with
        // noagree1. The !! throws if no dialog is showing.
        AppHost.click(AppHost.latestDialog()!!, R.id.agree)
        AppHost.click(AppHost.latestDialog()!!, R.id.noagree1)
        AppHost.settle(1500)
        val root = main.window.decorView
        println("MainActivity shows: " + texts(root).joinToString(" | "))
        // The size comes from the qualifiers: 360x640 dp at xhdpi (2x) gives about 720x1280 px.
        // createBitmap throws if either side is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("start-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + out.absolutePath)
    }

    /**
     * Walks depth-first in child order. A hidden view hides its whole subtree, and blank texts are
     * dropped.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
