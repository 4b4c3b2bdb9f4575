/*
 * Tests GalleryPickerActivity from the pick to the import result. The activity asks the system
 * picker for images and videos, receives the chosen content URIs, and imports them with the preset
 * tags it was started with. It then starts ImportResultActivity and finishes. Each picked file is
 * a real file under filesDir: the GalleryApp provider supplies its name and type, and a
 * Robolectric input-stream supplier supplies its bytes. The second test forces SDK 32 to check the
 * older picker request, plus the toast and finish on an empty pick.
 */
package com.galranix.app.ui.gallery

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.OpenableColumns
import com.galranix.app.TestSupport
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.ui.common.ImportResultActivity
import com.galranix.app.ui.common.SimplifiedImportResult
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryImportTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The gallery app's part: it names and types the picked files (their bytes: see picked). */
    class GalleryApp : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/jpeg"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @After
    fun tearDown() = TestSupport.resetSingletons()

    private fun picked(name: String, bytes: ByteArray): Uri {
        // Writes the bytes to filesDir/gallery/<name>, creating the folder first.
        val file = File(app.filesDir, "gallery/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The authority is "test.gallery" and the path is the file's absolute path, so GalleryApp
        // recovers the display name from uri.path. Registering the supplier makes openInputStream
        // on this URI read the file.
        return Uri.parse("content://test.gallery${file.absolutePath}").also { uri ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
    }

    @Test
    fun pickedImagesAndVideosAreImportedOnceWithThePresetTags() {
        // Registered under the same authority that picked builds into each URI.
        Robolectric.setupContentProvider(GalleryApp::class.java, "test.gallery")
        val image = ByteArray(4000) { (it % 13).toByte() }
        // a-copy.jpg has the same bytes as a.jpg, so one of the three picks is a duplicate, while
        // b.mp4's bytes differ.
        val uris = listOf(picked("a.jpg", image), picked("b.mp4", ByteArray(5000) { (it % 7).toByte() }), picked("a-copy.jpg", image))
        // "default_tags" as OtgActivity writes it: one comma-separated String
        val start = Intent(app, GalleryPickerActivity::class.java).putExtra("default_tags", "旅行,家人")
        val controller = Robolectric.buildActivity(GalleryPickerActivity::class.java, start).setup()
        // The picker request the first activity started, kept so its result can be delivered after
        // the recreate.
        val pick = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // turned while the picker is open: the new activity opens no second picker and gets the result
        val activity = controller.recreate().get()
        // Null proves the recreated activity did not open a second picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // All three URIs travel in one ClipData: the first as the clip's first item, the rest
        // added after it.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = clip })

        var shown = Intent()
        // Started intents without a component are taken off and skipped until the explicit intent
        // for the result screen appears.
        TestSupport.waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.also { shown = it } != null }
        assertEquals(ImportResultActivity::class.java.name, shown.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(SimplifiedImportResult(2, 1, 0, 4), shown.getSerializableExtra("import_result"))
        assertEquals("旅行,家人", shown.getStringExtra("preset_tags"))
        assertTrue(activity.isFinishing)

        val stored = TestSupport.io { AppDatabase.getInstance(app).fileDao().getAllFilesSuspend() }
        // Only two rows: the duplicate copy is not stored.
        assertEquals(listOf("image/jpeg", "video/mp4"), stored.map { it.mimeType }.sorted())
        // Each stored row keeps the tags string unchanged and points to a local copy that exists.
        assertTrue(stored.all { it.tags == "旅行,家人" && File(it.path).exists() })
    }

    @Test
    fun olderAndroidAsksForImagesAndVideos_andAnEmptyPickCloses() {
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 32 sends the activity down its older-Android path. The finally block
        // restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val activity = Robolectric.buildActivity(GalleryPickerActivity::class.java).setup().get()
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("*/*", pick.type)
            assertArrayEquals(arrayOf("image/*", "video/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

            // An OK result whose Intent holds neither clip data nor a URI counts as an empty pick.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent())
            // Runs the posted main-looper work so the toast exists before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("未选择照片或视频", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
