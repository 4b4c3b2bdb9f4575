/*
 * Launches the launcher activity under Robolectric, lets it settle, then prints every text and
 * content description from its Compose trees and saves a PNG of the window. Settling alternates
 * 100 ms of main-looper idling with 50 ms of real sleep, twenty times. Texts are gathered by
 * walking every view for Compose roots, then each root's semantics tree depth first.
 */
package com.galranix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.galranix.app.ui.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The host's part of starting the app: Robolectric creates MyApplication and the launcher
 * HomeActivity, the main looper runs, and the first screen's texts and a screenshot come out.
 * Run: mvn -q test -Dtest=StartApp   (screenshot: target/start-home.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // setup() drives the activity through create, start, resume and visible, so the first
        // screen is composed before the loop.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50) // lets the app's background loads land
        }
        val texts = mutableListOf<String>()
        // Unmerged semantics keep nested texts as separate nodes instead of folding them into
        // their parent.
        roots(activity.window.decorView).forEach { collect(it.semanticsOwner.unmergedRootSemanticsNode, texts) }
        println("SCREEN: " + texts.joinToString(" | "))
        val view = activity.window.decorView
        // By this point the decor view has been laid out; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start-home.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT: ${out.absolutePath}")
    }

    /**
     * Depth-first over the view tree, so roots come out in child order; a root that is also a
     * ViewGroup is searched below as well.
     */
    private fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // Brackets tell descriptions apart from visible text in the printed line.
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach { collect(it, out) }
    }
}
