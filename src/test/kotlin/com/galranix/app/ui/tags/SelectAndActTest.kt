/*
 * Exercises selection mode in 回忆 on three imported photos. Deleting a tagged photo is refused,
 * while deleting the untagged one removes only its database row. A two-photo selection is then
 * sent to the poster screen, shared, downloaded and tagged. Each action is checked through its
 * started intent, its toast, files or TagRepository. The bottom bar hides while selecting and
 * returns afterwards. Cells are addressed by index, newest first, so the indexes shift after the
 * delete.
 */
package com.galranix.app.ui.tags

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.galranix.app.TestSupport
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.ui.poster.PosterGenerateActivity
import com.galranix.app.utils.FileDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SelectAndActTest {
    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    /**
     * Indexes the long-pressable nodes; with no search chips on screen, index 0 is the newest
     * photo.
     */
    private fun cell(index: Int) = rule.cells()[index]

    private fun cellCount() = rule.cells().fetchSemanticsNodes().size

    @Test
    fun selectionIsDeletedOnlyUntaggedPostedSharedDownloadedAndTagged() {
        val december = MemoriesPhotos.import(rule.activity, "december", 2024, 12, 17)
        val march = MemoriesPhotos.import(rule.activity, "march", 2024, 3, 5, "猫")
        val july = MemoriesPhotos.import(rule.activity, "july", 2023, 7, 1)
        val db = AppDatabase.getInstance(rule.activity)

        rule.awaitText("回忆").performClick()
        rule.waitUntil(5000) { cellCount() == 3 }

        // The long press starts selection with march, which sits at index 1 between december and
        // july.
        cell(1).performTouchInput { longClick() } // march, tagged
        rule.awaitText("删除").performClick()
        rule.awaitText("无法删除")
        assertTrue(rule.gone("首页")) // the bottom bar hides while selecting
        rule.awaitText("确定").performClick()
        cell(1).performClick() // unselecting the last photo leaves selection
        // With selection ended, a long press on july at index 2 starts a new selection.
        cell(2).performTouchInput { longClick() }
        rule.awaitText("删除").performClick()
        // The dialog's 删除 is told apart from the toolbar's 删除 by having a dialog ancestor.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(5000) { cellCount() == 2 }
        assertNull(TestSupport.io { db.fileDao().getByHash(july.hash) })
        assertTrue(File(july.path).exists()) // rows only: the media file stays
        rule.awaitToast("已删除 1 张照片")
        rule.awaitText("首页")

        // With july gone, the cells are december then march, and both are selected.
        cell(0).performTouchInput { longClick() }
        cell(1).performClick()
        rule.awaitText("海报").performClick()
        val poster = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PosterGenerateActivity::class.java.name, poster.component!!.className)
        // The hashes are passed in cell order, newest first.
        assertEquals(listOf(december.hash, march.hash), poster.getStringArrayListExtra("selected_hashes"))
        rule.awaitText("分享").performClick()
        // Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        rule.awaitText("下载").performClick()
        rule.onNode(hasText("下载") and hasAnyAncestor(isDialog())).performClick()
        rule.awaitToast("已保存 2 个文件")
        // The downloaded copy keeps its source file name in FileDownloader's download directory.
        assertTrue(File(FileDownloader.getDownloadDir(), File(march.path).name).exists())

        // A fresh selection of the same two photos, this time for tagging.
        cell(0).performTouchInput { longClick() }
        cell(1).performClick()
        rule.awaitText("标签").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("海边")
        rule.awaitText("添加").performClick()
        // The count in 确定（1） reflects the one tag added in the dialog.
        rule.awaitText("确定（1）").performClick()
        rule.awaitText("海边") // 回忆 now shows the search for the added tag
        rule.awaitToast("已为 2 张照片添加标签")
        val tags = TagRepository.getInstance(rule.activity)
        // december had no tags and gains only 海边, while march keeps 猫 and also gains 海边.
        assertEquals(setOf("海边"), TestSupport.io { tags.getTagsForFile(december.hash) }.map { it.name }.toSet())
        assertEquals(setOf("猫", "海边"), TestSupport.io { tags.getTagsForFile(march.hash) }.map { it.name }.toSet())
        rule.awaitText("首页")
    }
}
