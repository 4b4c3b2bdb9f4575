/*
 * Robolectric tests of the app database and the import pipeline, run against the application
 * context. They check that first-run seeding works and adds nothing when repeated, and that
 * identical bytes are stored once under their hash. They also check that a mixed batch carries on
 * past an unreadable item and takes a video's date from metadata, and that adding and removing
 * tags keeps the links, the row's tags text and the use counts in step.
 */
package com.galranix.app.data

import android.media.MediaMetadataRetriever
import com.galranix.app.TestSupport
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.database.DatabasePrepopulate
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.utils.UnifiedImportManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access goes through getInstance instead of holding an instance that the
     * reset has closed.
     */
    private val db get() = AppDatabase.getInstance(app)

    @After
    fun tearDown() = TestSupport.resetSingletons()

    @Test
    fun databaseOpensAndPrepopulateSeedsIt() = TestSupport.io {
        DatabasePrepopulate.initDataSync(app)
        val tags = db.tagDao().getAllTagsSuspend()
        assertEquals(listOf("隐私"), tags.map { it.name })
        assertTrue(tags.single().isPreset)
        assertEquals(listOf("隐私"), db.tagDao().getPresetTags().map { it.name })
        val entries = db.quickEntryDao().getAllEntriesSuspend()
        assertEquals((0..7).toList(), entries.map { it.position })
        assertEquals("随手拍", entries[0].name)
        assertTrue(entries[0].isDefault)
        assertEquals(0, db.pointsSummaryDao().getSummarySuspend("default")!!.totalPoints)
        // a second run seeds nothing more
        DatabasePrepopulate.initDataSync(app)
        assertEquals(1, db.tagDao().getTagCount())
        assertEquals(8, db.quickEntryDao().getAllEntriesSuspend().size)
    }

    @Test
    fun importStoresSameBytesOnceWithPresetTags() = TestSupport.io {
        // Bytes cycle from 0 to 250, so the content is fixed and the copy below hashes the same.
        val source = File(app.cacheDir, "a.jpg").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        val copy = File(app.cacheDir, "b.jpg").apply { writeBytes(source.readBytes()) }
        val manager = UnifiedImportManager(app)

        val first = manager.importFiles(listOf(UnifiedImportManager.ImportItem(file = source, presetTags = "家人,旅行")))
        assertEquals(1, first.successCount)
        val stored = first.successList.single()
        assertTrue(File(stored.path).exists())
        // The stored file is named by its hash, which is how the later copy is found to be a
        // duplicate.
        assertEquals(stored.hash, File(stored.path).nameWithoutExtension)

        val second = manager.importFiles(listOf(UnifiedImportManager.ImportItem(file = copy, presetTags = "家人")))
        assertEquals(0, second.successCount)
        // The second item's own tag 家人 does not replace the row's tags, as the next checks show.
        assertEquals(1, second.duplicateCount)

        assertEquals(1, db.fileDao().getFileCount())
        val row = db.fileDao().getByHash(stored.hash)!!
        assertEquals("家人,旅行", row.tags)
        assertEquals(setOf("家人", "旅行"), TagRepository.getInstance(app).getTagsForFile(stored.hash).map { it.name }.toSet())
    }

    @Test
    fun importBatchStoresStreamsAndVideoDatesAndFailsAMissingFileAlone() = TestSupport.io {
        val bytes = ByteArray(2000) { (it % 97).toByte() }
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1500) { (it % 89).toByte() }) }
        // the date a phone writes into its videos: UTC, with milliseconds
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_DATE, "20230510T120000.000Z")
        // The first item names a file that was never written, so it fails alone while the other
        // two succeed.
        val result = UnifiedImportManager(app).importFiles(listOf(
            UnifiedImportManager.ImportItem(file = File(app.cacheDir, "deleted.jpg")),
            UnifiedImportManager.ImportItem(inputStream = ByteArrayInputStream(bytes), fileName = "s.jpg", mimeType = "image/jpeg"),
            UnifiedImportManager.ImportItem(file = video)
        ))
        assertEquals(1, result.failedCount)
        // Destructuring takes the stream item first and the video second, so successes keep the
        // input order.
        val (stream, clip) = result.successList
        assertTrue(File(stream.path).readBytes().contentEquals(bytes))
        // The metadata stamp is in UTC, so this epoch value does not depend on the test's time
        // zone.
        assertEquals(1683720000000L, clip.takenTime)
    }

    @Test
    fun tagAddedAndRemovedUpdatesLinksRowAndCounts() = TestSupport.io {
        val source = File(app.cacheDir, "c.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val hash = UnifiedImportManager(app).importFiles(listOf(UnifiedImportManager.ImportItem(file = source)))
            .successList.single().hash
        val tags = TagRepository.getInstance(app)

        tags.addTagsToFileByName(hash, listOf("猫"))
        // Adding the same name again creates no second link, so the use count stays at 1.
        tags.addTagsToFileByName(hash, listOf("猫"))
        val cat = tags.getTagByName("猫")!!
        assertEquals(1, tags.getTagUseCount(cat.id))
        assertEquals(1, db.tagDao().getTagById(cat.id)!!.useCount)
        assertEquals("猫", db.fileDao().getByHash(hash)!!.tags)
        assertEquals(listOf(hash), db.tagDao().getPhotosByTagName("猫").map { it.hash })

        assertTrue(tags.removeTagFromFileByName(hash, "猫"))
        assertEquals(0, tags.getTagUseCount(cat.id))
        assertEquals(0, db.tagDao().getTagById(cat.id)!!.useCount)
        // Removing the last tag sets tags to null rather than an empty string, and the file then
        // appears as untagged.
        assertNull(db.fileDao().getByHash(hash)!!.tags)
        assertEquals(listOf(hash), getUntaggedPhotos(app).map { it.hash })
        // an unknown tag name changes nothing
        assertEquals(false, tags.removeTagFromFileByName(hash, "狗"))
    }
}
