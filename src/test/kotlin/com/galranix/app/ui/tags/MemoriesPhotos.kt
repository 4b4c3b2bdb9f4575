/*
 * Shared helpers for the 回忆 tests. One imports a generated JPEG through UnifiedImportManager with
 * a fixed taken time and optional preset tags. The rest are ComposeTestRule extensions that wait
 * for text, compare vertical positions, wait for toasts and find the photo cells. Lookups use the
 * unmerged tree so text inside merged nodes still matches.
 */
package com.galranix.app.ui.tags

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.galranix.app.TestSupport
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.utils.UnifiedImportManager
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Photos for the 回忆 tests, imported the way the app imports them. */
object MemoriesPhotos {
    /** A real JPEG taken at noon (local time) on the given day, with the given preset tags. */
    fun import(app: Context, name: String, year: Int, month: Int, day: Int, tags: String? = null): ImportedFile {
        // The file is named after the name argument in the cache dir, so a second call with the
        // same name rewrites the same file.
        val file = File(app.cacheDir, "$name.jpg")
        val image = BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        // The name's hashCode masked to 24 bits sets the fill colour, so photos with different
        // names usually differ in content.
        graphics.color = java.awt.Color(name.hashCode() and 0xFFFFFF)
        graphics.fillRect(0, 0, 48, 32)
        graphics.dispose()
        ImageIO.write(image, "jpg", file)
        // clear() zeroes every field, including seconds and milliseconds, and Calendar months are
        // 0-based, so month 3 is set as 2; the result is local noon of that day.
        val taken = Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis
        val item = UnifiedImportManager.ImportItem(file = file, presetTags = tags, precomputedTakenTime = taken)
        // single() fails unless the import reports exactly one success.
        return TestSupport.io { UnifiedImportManager(app).importFiles(listOf(item)).successList.single() }
    }
}

/** Waits until some node shows [text] (in any window) and returns the first. */
fun ComposeTestRule.awaitText(text: String, ms: Long = 5000): SemanticsNodeInteraction {
    // Throws once ms passes with no match; when several nodes match, only the first is returned.
    waitUntil(ms) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, useUnmergedTree = true)[0]
}

/** Top edge of the first node showing [text], to compare the order of rows and sections. */
fun ComposeTestRule.topOf(text: String): Float = awaitText(text).fetchSemanticsNode().boundsInRoot.top

/** Waits until the latest toast starts with [text]; the app posts it back to the main looper from its IO work. */
fun ComposeTestRule.awaitToast(text: String, ms: Long = 10000) = waitUntil(ms) {
    // Idling the main looper first lets a toast posted from background work be shown before its
    // text is read.
    shadowOf(Looper.getMainLooper()).idle()
    ShadowToast.getTextOfLatestToast()?.startsWith(text) == true
}

/**
 * Checks once without waiting, so callers poll it inside waitUntil.
 */
fun ComposeTestRule.gone(text: String) = onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

/** The photo cells of 回忆's grid, newest first (with the search chips, its only long-pressable nodes). */
fun ComposeTestRule.cells() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
