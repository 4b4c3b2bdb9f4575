/*
 * Tests OtgActivity importing from a USB drive that UsbTestDrive attaches over a TemporaryFolder
 * directory. The first test goes from the home quick entry to OtgActivity: the permission
 * broadcast, the scan counts, row selection, the import into the database, and the result screen.
 * Other tests cover an exFAT drive's dialog, which leads to the gallery or a format guide, and the
 * status shown for an empty drive and for no drive. Activities run under ActivityScenario, with
 * their Compose content found by createEmptyComposeRule.
 */
package com.galranix.app.ui.otg

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.galranix.app.TestSupport
import com.galranix.app.UsbTestDrive
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.ui.common.ImportResultActivity
import com.galranix.app.ui.gallery.GalleryPickerActivity
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.usb.OtgManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class UsbImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    private fun waitForText(text: String) =
        rule.waitUntil(10000) { rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onActivity runs the block on the main thread before returning, so value is set by then. The
     * unchecked cast lets T be nullable.
     */
    private fun <T> ActivityScenario<out android.app.Activity>.get(block: (android.app.Activity) -> T): T {
        var value: T? = null
        onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * A 32×24 bitmap compressed as JPEG gives real image bytes, so a thumbnail can be made from
     * them.
     */
    private fun jpeg() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun quickEntryImportsADrivesImagesAndVideosWithItsTags() {
        val drive = tmp.newFolder("drive")
        val photo = jpeg()
        File(drive, "a.jpg").writeBytes(photo)
        // Drive layout: a.jpg at the root; b.mp4 and a-copy.jpg (same bytes as a.jpg) under
        // DCIM/trip.
        File(drive, "DCIM/trip").mkdirs()
        File(drive, "DCIM/trip/b.mp4").writeBytes(ByteArray(4096) { (it % 11).toByte() })
        File(drive, "DCIM/trip/a-copy.jpg").writeBytes(photo)
        // Attached without permission, so OtgActivity must ask first and show its waiting state.
        val device = UsbTestDrive.attach(drive, permission = false)

        // Home tab: tap the configured entry "工作记录" (tags "工作")
        val home = ActivityScenario.launch(HomeActivity::class.java)
        waitForText("工作记录")
        rule.onNodeWithText("工作记录").performClick()
        val otgIntent = home.get { shadowOf(it).nextStartedActivity }
        // Home is closed once its started Intent is read, so only the OTG screen runs next.
        home.close()
        assertEquals(OtgActivity::class.java.name, otgIntent.component!!.className)
        assertEquals("工作记录", otgIntent.getStringExtra(OtgActivity.EXTRA_ENTRY_NAME))

        val otg = ActivityScenario.launch<OtgActivity>(otgIntent)
        waitForText("等待授权")
        // the system's permission dialog: the user allows access, Android answers with the broadcast
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent("com.galranix.app.USB_PERMISSION").setPackage(app.packageName))
        // Two seconds of main-looper time let the posted permission and scan work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // Zero of two selectable: the duplicate copy is left out of the three files.
        waitForText("已选 0 / 2")
        val viewModel = otg.get { ViewModelProvider(it as OtgActivity)[OtgScreenViewModel::class.java] }
        // Three files found and two left after the duplicate; the remaining three fields are each
        // 1.
        assertEquals(OtgManager.ScanStatistics(3, 2, 1, 1, 1), viewModel.scanStats.value)

        // one by one: only the tapped row is checked
        rule.onNodeWithText("b.mp4").performClick()
        waitForText("已选 1 / 2")
        // Only the tapped row's toggle is on.
        rule.onAllNodes(isToggleable() and isOn()).assertCountEquals(1)
        rule.onNodeWithText("全选").performClick()
        rule.onAllNodes(isToggleable() and isOn()).assertCountEquals(2)
        rule.onNodeWithText("导入").performClick()

        rule.waitUntil(10000) { otg.get { shadowOf(it).peekNextStartedActivity() } != null }
        val resultIntent = otg.get { shadowOf(it).nextStartedActivity }
        otg.close()
        val stored = TestSupport.io { AppDatabase.getInstance(app).fileDao().getAllFilesSuspend() }
        // Both files stored; the drive's JPEG is saved as "image/jpg".
        assertEquals(listOf("image/jpg", "video/mp4"), stored.map { it.mimeType }.sorted())
        // Every stored row carries the entry's tags "工作".
        assertTrue(stored.all { it.tags == "工作" })
        // The imported image has a thumbnail file on disk.
        assertTrue(File(stored.first { !it.isVideo }.thumbnailPath!!).exists())

        // the result screen: counts, points (an import point and a tag point per file) and tags
        assertEquals(ImportResultActivity::class.java.name, resultIntent.component!!.className)
        ActivityScenario.launch<ImportResultActivity>(resultIntent).use {
            waitForText("导入成功")
            // Two files imported, two other counts at zero, and 4 points, an import point and a
            // tag point for each of the two files.
            rule.onNodeWithText("2 个", useUnmergedTree = true).assertExists()
            rule.onAllNodesWithText("0 个", useUnmergedTree = true).assertCountEquals(2)
            rule.onNodeWithText("4", useUnmergedTree = true).assertExists()
            rule.onNodeWithText("已添加标签：工作", useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun exfatDriveOffersTheGalleryOrTheFormatGuide() {
        // An exFAT drive cannot be read directly, so the screen shows the unsupported format and
        // its dialog.
        UsbTestDrive.attach(tmp.newFolder("drive"), fileSystem = "exFAT")
        val start = Intent(app, OtgActivity::class.java).putExtra(OtgActivity.EXTRA_PRESET_TAGS, "工作")
        val otg = ActivityScenario.launch<OtgActivity>(start)
        waitForText("❌ U盘格式不支持")
        waitForText("无法直接读取U盘")

        // The match is limited to the dialog, so only the dialog's button is tapped.
        rule.onNode(hasText("从相册导入") and hasAnyAncestor(isDialog())).performClick()
        val gallery = otg.get { shadowOf(it).nextStartedActivity }
        assertEquals(GalleryPickerActivity::class.java.name, gallery.component!!.className)
        // The preset tags go to the gallery as the "default_tags" String.
        assertEquals("工作", gallery.getStringExtra("default_tags"))
        // Choosing the gallery closes the dialog.
        rule.onNodeWithText("无法直接读取U盘").assertDoesNotExist()

        rule.onNodeWithText("怎么格式化U盘？").performClick()
        waitForText("如何格式化U盘")
        otg.close()
    }

    @Test
    fun emptyDriveThenNoDriveShowTheirStatus() {
        // An empty folder gives a drive with no images or videos.
        val device = UsbTestDrive.attach(tmp.newFolder("drive"))
        val otg = ActivityScenario.launch(OtgActivity::class.java)
        waitForText("📁 未找到图片或视频")
        UsbTestDrive.detach(device)
        // After the drive is detached, the rescan must report that no drive is present.
        rule.onNodeWithText("重新扫描").performClick()
        waitForText("🔌 未检测到 U 盘")
        rule.onNodeWithText("请插入 U 盘后重新扫描", useUnmergedTree = true).assertExists()
        otg.close()
    }
}
