/*
 * Compose tests of HomeActivity's quick entries: editing an empty slot and seeing it again after a
 * reload, the limits of the edit dialog, and the read-only default entry that takes a photo and
 * imports it. Dialog fields are found by hasSetTextAction in screen order. Results are checked
 * both on screen and in the rows quickEntryDao returns.
 */
package com.galranix.app.ui.home

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.galranix.app.TestSupport
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.ui.common.ImportResultActivity
import com.galranix.app.ui.common.SimplifiedImportResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
// a taller screen, so the whole edit dialog fits (wider ones keep a text field in a dialog from
// ever idling under Robolectric)
@Config(qualifiers = "w320dp-h800dp")
class QuickEntryTest {
    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    /**
     * Uses the unmerged tree, so text inside a card's tag chips also counts.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With the edit dialog open, index 0 is the name field and index 1 the tags field.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * Rows come back in list order: index 4 is the first empty slot in the first test, and index 1
     * the "工作记录" entry.
     */
    private fun entries() = TestSupport.io { AppDatabase.getInstance(rule.activity).quickEntryDao().getAllEntriesSuspend() }

    @Test
    fun emptySlotEditedSavedAndShownAgainAfterReload() {
        waitForText("点击编辑")
        // Index 0 takes the first of the empty slots labelled "点击编辑".
        rule.onAllNodesWithText("点击编辑")[0].performClick()
        field(0).performTextInput("旅行")
        // Leading and trailing spaces and an empty item are typed on purpose; they are saved as
        // "风景,海边", trimmed and with the blank dropped.
        field(1).performTextInput(" 风景, ,海边 ")
        // the second colour swatch (#FF6B6B): the only clickable nodes of the dialog without text
        rule.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and !hasSetTextAction() and !hasText("", substring = true))[1]
            .performClick()
        rule.onNodeWithText("确定").performClick()
        // The chip on the card means the dialog closed and the entry was saved.
        waitForText("风景") // the card's tag chip

        val saved = entries()[4]
        // The edited slot becomes a user entry, with isDefault false and the tags held in
        // pendingTags.
        assertEquals(listOf("旅行", "风景,海边", "#FF6B6B", false), listOf(saved.name, saved.pendingTags, saved.color, saved.isDefault))

        // reload: a new view model reads the entries again from the database
        rule.activity.viewModelStore.clear()
        // recreate alone would keep the retained view model, so the store is cleared first and the
        // check cannot pass from memory.
        rule.activityRule.scenario.recreate()
        waitForText("旅行")
        rule.onNodeWithText("风景", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("海边", useUnmergedTree = true).assertExists()
    }

    @Test
    fun editDialogKeepsItsRules() {
        waitForText("工作记录")
        // the default entry is read-only: a long press is only a tap (the camera), never the editor
        rule.onNodeWithText("随手拍").performTouchInput { longClick() }
        rule.onNodeWithText("编辑快捷入口").assertDoesNotExist()
        // The long press acted as a tap, starting the camera request.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)

        rule.onNodeWithText("工作记录").performTouchInput { longClick() }
        waitForText("编辑快捷入口")
        // a name past 12 characters is refused whole
        field(0).performTextReplacement("一二三四五六七八九十甲乙丙")
        // Thirteen characters leave the field unchanged, still showing the old name.
        field(0).assert(hasText("工作记录"))
        // Twelve characters are accepted.
        field(0).performTextReplacement("一二三四五六七八九十甲乙")
        // seven tags: the counter shows them, saving keeps the first six
        field(1).performTextReplacement("a,b,c,d,e,f,g")
        rule.onNodeWithText("当前 7 个标签，最多6个", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("确定").performClick()
        waitForText("+4") // the card shows two tags and the four left out
        // Seven tags typed, six stored: "g" is dropped.
        assertEquals("a,b,c,d,e,f", entries()[1].pendingTags)

        // with neither a name nor tags nothing can be saved
        rule.onNodeWithText("一二三四五六七八九十甲乙").performTouchInput { longClick() }
        waitForText("编辑快捷入口")
        field(0).performTextReplacement("")
        field(1).performTextReplacement("")
        // The confirm button stays disabled while both fields are empty.
        rule.onNodeWithText("确定").assertIsNotEnabled()
    }

    @Test
    fun defaultEntryTakesAPhotoAndImportsIt() {
        waitForText("随手拍")
        rule.onNodeWithText("随手拍").performClick()
        val activity = shadowOf(rule.activity)
        val capture = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)

        // the camera app's part: it writes the photo to the file behind the app's FileProvider uri
        // (root "cache" = cacheDir, res/xml/file_paths.xml), then returns OK
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI's path starts with "/cache/", the FileProvider root for cacheDir;
        // stripping it names the file, e.g. "/cache/x.jpg" becomes cacheDir/x.jpg.
        File(rule.activity.cacheDir, output.path!!.removePrefix("/cache/")).outputStream().use {
            // A 16×16 bitmap compressed as JPEG at quality 90 gives decodable image bytes.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The data Intent is null because the photo was written to EXTRA_OUTPUT.
        activity.receiveResult(capture, Activity.RESULT_OK, null)

        // started intents are a stack: the capture intent (no component) stays below until the result is shown
        rule.waitUntil(5000) { activity.peekNextStartedActivity()?.component != null }
        val shown = activity.nextStartedActivity
        assertEquals(ImportResultActivity::class.java.name, shown.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(SimplifiedImportResult(1, 0, 0, 1), shown.getSerializableExtra("import_result"))
        val stored = TestSupport.io { AppDatabase.getInstance(rule.activity).fileDao().getAllFilesSuspend() }
        // A photo taken this way is stored as "image/jpg", not the "image/jpeg" the gallery
        // provider reports.
        assertEquals(listOf("image/jpg"), stored.map { it.mimeType })
    }
}
