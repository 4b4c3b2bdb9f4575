/*
 * Lays out media files in a folder inside the app's external files directory. Files are sorted
 * into year/month subfolders by capture time and named by content hash, and video thumbnails sit
 * in a separate thumbnails folder under the same root. Every method that returns a directory, or a
 * file inside one, first creates the folders it needs through getMediaRootDir, so callers get
 * paths whose parent folders exist. The browsing methods read that tree back: getAllYears lists
 * four-digit folders, getMonthsForYear lists their two-digit children, and parseYearMonthFromPath
 * recovers the pair from a file's location. cleanEmptyDirectories prunes folders that hold no
 * files.
 */
package com.galranix.app.utils

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class StoragePathManager(private val context: Context) {

    companion object {
        private const val MEDIA_ROOT_DIR = "galranix_media"
        private const val THUMBNAILS_DIR = "thumbnails"
        private val YEAR_MONTH_FORMAT = SimpleDateFormat("yyyy/MM", Locale.getDefault())
        private val YEAR_FORMAT = SimpleDateFormat("yyyy", Locale.getDefault())
        private val MONTH_FORMAT = SimpleDateFormat("MM", Locale.getDefault())
    }

    fun getMediaRootDir(): File {
        val mediaDir = File(context.getExternalFilesDir(null), MEDIA_ROOT_DIR)
        if (!mediaDir.exists()) {
            mediaDir.mkdirs()
        }
        return mediaDir
    }

    fun getDirectoryByTakenTime(takenTimeMillis: Long): File {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = takenTimeMillis
        // Both parts are formatted in the device's default time zone, so a timestamp in July 2023
        // lands in root/2023/07.
        val year = YEAR_FORMAT.format(calendar.time)
        val month = MONTH_FORMAT.format(calendar.time)
        val targetDir = File(getMediaRootDir(), "$year/$month")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        return targetDir
    }

    fun getDirectoryByYearMonth(year: Int, month: Int): File {
        // Padding keeps month folders two digits, which the \d{2} filter in getMonthsForYear
        // relies on: (2023, 7) maps to 2023/07.
        val monthStr = month.toString().padStart(2, '0')
        val targetDir = File(getMediaRootDir(), "$year/$monthStr")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        return targetDir
    }

    fun getTargetFile(hash: String, extension: String, takenTimeMillis: Long): File {
        // Naming by hash maps identical content with the same capture month to a single path.
        val directory = getDirectoryByTakenTime(takenTimeMillis)
        return File(directory, "$hash.$extension")
    }

    fun getThumbnailsDir(): File {
        val thumbDir = File(getMediaRootDir(), THUMBNAILS_DIR)
        if (!thumbDir.exists()) {
            thumbDir.mkdirs()
        }
        return thumbDir
    }

    fun getVideoThumbnailFile(videoHash: String): File {
        return File(getThumbnailsDir(), "${videoHash}_thumb.jpg")
    }

    fun videoThumbnailExists(videoHash: String): Boolean {
        return getVideoThumbnailFile(videoHash).exists()
    }

    /**
     * A file at root/2023/07/abc.jpg yields (2023, 7); a thumbnail at root/thumbnails/x.jpg hits a
     * non-numeric name and yields null.
     */
    fun parseYearMonthFromPath(file: File): Pair<Int, Int>? {
        val parentDir = file.parentFile ?: return null
        val grandParentDir = parentDir.parentFile ?: return null
        
        return try {
            val year = grandParentDir.name.toInt()
            val month = parentDir.name.toInt()
            year to month
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun getAllYears(): List<Int> {
        val rootDir = getMediaRootDir()
        // The thumbnails folder shares the root with the year folders, so it is excluded by name.
        // An unreadable root makes listFiles return null, which gives an empty list; years come
        // back newest first.
        return rootDir.listFiles()?.filter { it.isDirectory && it.name != THUMBNAILS_DIR && it.name.matches(Regex("\\d{4}")) }
            ?.map { it.name.toInt() }
            ?.sortedDescending()
            ?: emptyList()
    }

    fun getMonthsForYear(year: Int): List<Int> {
        // Unlike the directory getters, this does not create the year folder, so a missing year
        // lists null and returns an empty list.
        val yearDir = File(getMediaRootDir(), year.toString())
        return yearDir.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("\\d{2}")) }
            ?.map { it.name.toInt() }
            ?.sortedDescending()
            ?: emptyList()
    }

    // Deletes empty subdirectories; returns true if dir contains no files afterwards.
    private fun cleanDirectory(dir: File): Boolean {
        // Children are cleaned before the parent is judged, so nested empty folders collapse from
        // the bottom up. A folder whose listing fails counts as non-empty and is kept.
        if (!dir.exists()) return false
        val children = dir.listFiles() ?: return false
        var isEmpty = true
        for (child in children) {
            if (child.isDirectory) {
                if (cleanDirectory(child)) {
                    child.delete()
                } else {
                    isEmpty = false
                }
            } else {
                isEmpty = false
            }
        }
        return isEmpty
    }

    fun cleanEmptyDirectories() {
        // Only descendants can be deleted; the root itself is never removed.
        cleanDirectory(getMediaRootDir())
    }
}
