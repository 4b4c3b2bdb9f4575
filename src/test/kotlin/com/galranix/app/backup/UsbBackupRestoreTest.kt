/*
 * End-to-end tests of the USB backup screen. Photos are imported with tags, a host folder is
 * attached as a FAT32 drive, and buttons on BackupRestoreActivity are clicked while the test waits
 * for status text. Backups land as media plus a JSON sidecar per hash in a year/month folder, and
 * the tests also cover restore, missing-file handling, and the login and file system checks.
 * tearDown closes the activity, detaches the drive and clears the singletons.
 */
package com.galranix.app.backup

import android.hardware.usb.UsbDevice
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galranix.app.TestSupport
import com.galranix.app.UsbTestDrive
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.repository.MissingFileRepository
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.backup.BackupRestoreActivity
import com.galranix.app.utils.BackupReminderManager
import com.galranix.app.utils.StoragePathManager
import com.galranix.app.utils.UnifiedImportManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Calendar

/**
 * Every test starts logged out with an empty library; logins and imports happen inside the
 * helpers, so the order of calls within a test matters.
 */
@RunWith(RobolectricTestRunner::class)
class UsbBackupRestoreTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry holds one photo's comma-separated preset tags; the first photo gets two tags, so
     * restore checks split on commas.
     */
    private val tags = listOf("家人,旅行", "猫", "生日")
    /**
     * A fixed local time whose year and month name the backup folder checked below.
     */
    private val takenTime = Calendar.getInstance().apply { set(2023, Calendar.MAY, 10, 12, 0, 0) }.timeInMillis
    private lateinit var drive: File
    /**
     * Nullable so tearDown can skip closing when a test never opened the screen.
     */
    private var scenario: ActivityScenario<BackupRestoreActivity>? = null
    private var device: UsbDevice? = null

    @After
    fun tearDown() {
        scenario?.close()
        device?.let { UsbTestDrive.detach(it) }
        TestSupport.resetSingletons()
    }

    /**
     * Without a saved user the screen shows a login prompt, as the last test checks.
     */
    private fun login() = TestSupport.io { UserRepository(app).saveUser("open1", "union1", "小明", "") }

    /** Three photos with their tags in the library, as the gallery import leaves them; the sources stay in tmp. */
    private fun importThreeTaggedPhotos(): List<Pair<File, ImportedFile>> = tags.mapIndexed { i, t ->
        val source = tmp.newFile("photo$i.jpg").apply {
            // The multiplier i + 3 gives each photo different bytes, and so a different hash: byte
            // 1 is 3 for photo 0 and 4 for photo 1, so no photo is taken as a duplicate.
            writeBytes(ByteArray(3000) { ((it * (i + 3)) % 251).toByte() })
            // The tests expect this time back as takenTime in the sidecar and after restore.
            setLastModified(takenTime)
        }
        source to TestSupport.io {
            // single() fails the test unless exactly one file was imported.
            UnifiedImportManager(app).importFiles(listOf(UnifiedImportManager.ImportItem(file = source, presetTags = t)))
        }.successList.single()
    }

    private fun open(fileSystem: String = "FAT32") {
        // The drive is attached before launch, so the device is already listed when the screen
        // starts.
        device = UsbTestDrive.attach(drive, fileSystem)
        scenario = ActivityScenario.launch(BackupRestoreActivity::class.java)
    }

    /**
     * Waits up to 15 s for any node whose text matches exactly.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun clickAndWait(button: String, result: String) {
        rule.onNodeWithText(button).performClick()
        waitFor(result)
        // Tapping 确定 closes the result, so later lookups see the screen beneath it.
        rule.onNodeWithText("确定").performClick()
    }

    /** The phone is wiped and the app installed anew; the same user logs in again. */
    private fun emptyInstall() {
        scenario?.close()
        scenario = null
        // Clearing the singletons closes the open database before its file is deleted.
        TestSupport.resetSingletons()
        app.deleteDatabase("galranix_database")
        // The stored media goes too, so a restore must copy files back rather than find them in
        // place.
        StoragePathManager(app).getMediaRootDir().deleteRecursively()
        login()
    }

    private fun backUp(): List<Pair<File, ImportedFile>> {
        login()
        val photos = importThreeTaggedPhotos()
        drive = tmp.newFolder("drive")
        open()
        // Three photos are imported and none is on the fresh drive yet.
        waitFor("已备份 0 · 待备份 3")
        clickAndWait("备份到U盘", "备份完成：成功 3，跳过 0，失败 0")
        return photos
    }

    @Test
    fun backupWritesMediaAndSidecarsAndSecondBackupSkipsAll() {
        BackupReminderManager.init(app) // as HomeActivity does at start
        assertEquals(1, BackupReminderManager.shouldRemind(3)) // never backed up
        val photos = backUp()

        // Folder named from the year and month of takenTime.
        val month = File(drive, "亲在这里/2023/05")
        photos.forEachIndexed { i, (source, row) ->
            assertTrue(File(month, "${row.hash}.jpg").readBytes().contentEquals(source.readBytes()))
            val json = JSONObject(File(month, "${row.hash}.json").readText())
            assertEquals(row.hash, json.getString("hash"))
            assertEquals(tags[i], json.getString("tags"))
            assertEquals(takenTime, json.getLong("takenTime"))
        }
        waitFor("已备份 3 · 待备份 0")
        assertEquals(0, BackupReminderManager.shouldRemind(3))

        clickAndWait("备份到U盘", "备份完成：成功 0，跳过 3，失败 0")
        // Three media files and three sidecars, so the second run added nothing.
        assertEquals(6, month.listFiles()!!.size)

        // a copy cut short (the drive pulled out mid-backup) is not taken as backed up: it is written again
        val cut = File(month, "${photos[0].second.hash}.jpg").apply { writeBytes(readBytes().copyOf(1000)) }
        clickAndWait("备份到U盘", "备份完成：成功 1，跳过 2，失败 0")
        assertTrue(cut.readBytes().contentEquals(photos[0].first.readBytes()))
    }

    @Test
    fun restoreIntoEmptyInstallBringsBackPhotosWithTags() {
        val photos = backUp()
        emptyInstall()
        open()
        // On a fresh install both counters read zero, even though the drive holds three backups.
        waitFor("已备份 0 · 待备份 0")
        clickAndWait("从U盘恢复", "恢复完成：成功 3，跳过 0，失败 0")

        val db = AppDatabase.getInstance(app)
        TestSupport.io {
            assertEquals(3, db.fileDao().getFileCount())
            photos.forEachIndexed { i, (source, before) ->
                val row = db.fileDao().getByHash(before.hash)!!
                assertTrue(File(row.path).readBytes().contentEquals(source.readBytes()))
                assertEquals(takenTime, row.takenTime)
                val names = TagRepository.getInstance(app).getTagsForFile(row.hash).map { it.name }.toSet()
                // 家人,旅行 splits into two tags, compared as a set so that order does not matter.
                assertEquals(tags[i].split(",").toSet(), names)
            }
        }
        // restoring again finds everything in place
        clickAndWait("从U盘恢复", "恢复完成：成功 0，跳过 3，失败 0")
    }

    @Test
    fun sidecarWithoutMediaIsListedUntilImportedOrDeleted() {
        val photos = backUp()
        val month = File(drive, "亲在这里/2023/05")
        // Photos 1 and 2 lose their media while photo 0 keeps both files, so only one restores.
        val lost = photos.drop(1).map { it.second.hash }
        lost.forEach { assertTrue(File(month, "$it.jpg").delete()) }
        emptyInstall()
        open()
        waitFor("已备份 0 · 待备份 0")
        rule.onNodeWithText("从U盘恢复").performClick()
        waitFor("恢复完成：成功 1，跳过 0，失败 0")
        rule.onNodeWithText("查看缺失文件（2）").performClick()
        waitFor("缺失文件（2）")
        lost.forEach { rule.onNodeWithText("$it.jpg").assertExists() }
        // Deleting the first listed entry leaves one pending.
        rule.onAllNodesWithText("删除")[0].performClick()
        waitFor("缺失文件（1）")

        val pending = TestSupport.io { MissingFileRepository(app).getAllPendingSuspend() }.single()
        val source = photos.first { it.second.hash == pending.hash }.first
        val imported = TestSupport.io {
            // Importing the original bytes again matches the remaining pending hash, which counts
            // as recovered and empties the list.
            UnifiedImportManager(app).importFiles(listOf(UnifiedImportManager.ImportItem(file = source)))
        }
        assertEquals(1, imported.recoveredCount)
        assertEquals(0, TestSupport.io { MissingFileRepository(app).getPendingCount() })
    }

    @Test
    fun screenAsksForLoginAndForFat32() {
        drive = tmp.newFolder("drive")
        open()
        // This test made no login.
        waitFor("请先登录")
        scenario!!.close()

        // A second launch, with the drive reporting exFAT, which the screen rejects.
        open(fileSystem = "exFAT")
        waitFor("❌ U盘格式不支持")
        rule.onNodeWithText("怎么格式化U盘？").performClick()
        waitFor("如何格式化U盘")
    }
}
