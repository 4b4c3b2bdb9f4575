/*
 * Suspending helpers that read photos from AppDatabase on the IO dispatcher and select them by
 * tag, taken-time range, calendar day or lack of tags. Every photo query except getUntaggedPhotos
 * passes its result through attachTags, which fills each file's tags field and sorts
 * newest-created first. getUntaggedPhotos clears tags and applies the same sort itself. All date
 * arithmetic uses Calendar in the device's default time zone.
 */
package com.galranix.app.data

import android.content.Context

import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取全部照片（按导入时间降序）
 */
suspend fun getAllPhotos(context: Context): List<ImportedFile> = withContext(Dispatchers.IO) {
    val db = AppDatabase.getInstance(context)
    val files = db.fileDao().getAllFilesSuspend()
    attachTags(files, db)
}

/**
 * 按标签名读取照片
 */
suspend fun getPhotosByTag(context: Context, tagName: String): List<ImportedFile> = withContext(Dispatchers.IO) {
    // A blank name returns an empty list without opening the database.
    if (tagName.isBlank()) return@withContext emptyList()
    val db = AppDatabase.getInstance(context)
    // Tag names are compared exactly after loading every tag; with duplicate names the first one
    // wins, and an unknown name gives an empty list.
    val tag = db.tagDao().getAllTagsSuspend().firstOrNull { it.name == tagName } ?: return@withContext emptyList()
    val hashes = db.fileTagDao().getFileHashesByTagId(tag.id)
    if (hashes.isEmpty()) return@withContext emptyList()
    val allFiles = db.fileDao().getAllFilesSuspend()
    // The tag's files are picked in memory from the full file list by hash membership.
    val filtered = allFiles.filter { it.hash in hashes }
    attachTags(filtered, db)
}

/**
 * 按时间标签读取照片（如 "2024年12月"）
 */
suspend fun getPhotosByTime(context: Context, timeTag: String): List<ImportedFile> = withContext(Dispatchers.IO) {
    val regex = Regex("""(\d{4})年(\d{1,2})月""")
    // find rather than matchEntire, so surrounding text is tolerated; "2024年12月" gives year 2024
    // and month 12, and the month is not range-checked before the query.
    val match = regex.find(timeTag) ?: return@withContext emptyList()
    val year = match.groupValues[1].toInt()
    val month = match.groupValues[2].toInt()

    // The month is that of the taken time in the device's default time zone, the same axis as the
    // year-month tags (photoTag) and the time chips.
    val db = AppDatabase.getInstance(context)
    val files = db.fileDao().getFilesByYearMonth(year, month)
    attachTags(files, db)
}

/**
 * 拍摄年月标签，如 "2024年12月"，新的在前。imported_files.photoTag 存的是 "2024-12"，检索抽屉和
 * getPhotosByTime 用的是 "2024年12月"，两者只在这里换算。
 */
suspend fun getYearMonthTags(context: Context): List<String> = withContext(Dispatchers.IO) {
    // Null tags and values not exactly "yyyy-MM" are dropped; "2024-03" becomes "2024年3月" because
    // toInt drops the leading zero, which the 1–2 digit month pattern in getPhotosByTime accepts.
    AppDatabase.getInstance(context).fileDao().getAllYearMonthTags()
        .mapNotNull { tag -> tag?.let { Regex("""(\d{4})-(\d{2})""").matchEntire(it) } }
        // "yyyy-MM" sorts as text in the same order as the months themselves.
        .sortedByDescending { it.value }
        .map { "${it.groupValues[1]}年${it.groupValues[2].toInt()}月" }
}

/**
 * 按年份读取照片
 */
suspend fun getPhotosByYear(context: Context, year: Int): List<ImportedFile> = withContext(Dispatchers.IO) {
    // A year of zero or below returns an empty list.
    if (year <= 0) return@withContext emptyList()
    val calendar = Calendar.getInstance()
    // clear() zeroes every field, milliseconds included, so year 2024 gives the range from
    // 2024-01-01 00:00 up to 2025-01-01 00:00.
    calendar.clear()
    calendar.set(year, 0, 1, 0, 0, 0)
    val startTime = calendar.timeInMillis
    // Half-open: up to the first instant of the next year, by taken time.
    calendar.add(Calendar.YEAR, 1)
    val endTime = calendar.timeInMillis

    val db = AppDatabase.getInstance(context)
    val files = db.fileDao().getFilesByTakenTimeRange(startTime, endTime)
    attachTags(files, db)
}

/**
 * 按年月日读取照片
 */
suspend fun getPhotosByYearMonthDay(context: Context, year: Int, month: Int, day: Int): List<ImportedFile> = withContext(Dispatchers.IO) {
    val calendar = Calendar.getInstance()
    calendar.clear()
    // Calendar months are 0-based, hence month - 1; the calendar is lenient, so out-of-range
    // values roll over, e.g. 2023, month 2, day 30 becomes 2 March.
    calendar.set(year, month - 1, day, 0, 0, 0)
    val startTime = calendar.timeInMillis
    // Half-open: up to the first instant of the next day, by taken time.
    calendar.add(Calendar.DAY_OF_MONTH, 1)
    val endTime = calendar.timeInMillis

    val db = AppDatabase.getInstance(context)
    val files = db.fileDao().getFilesByTakenTimeRange(startTime, endTime)
    attachTags(files, db)
}

/**
 * 按月日读取照片（跨年合集）
 */
suspend fun getPhotosByMonthDay(context: Context, month: Int, day: Int): List<ImportedFile> = withContext(Dispatchers.IO) {
    val db = AppDatabase.getInstance(context)
    val allFiles = db.fileDao().getAllFilesSuspend()
    // Every file is loaded and its takenTime converted in the default zone; 29 February matches
    // only photos taken in leap years.
    val filtered = allFiles.filter { file ->
        val cal = Calendar.getInstance()
        cal.timeInMillis = file.takenTime
        // MONTH is 0-based, so one is added to compare with the 1-based argument.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        m == month && d == day
    }
    attachTags(filtered, db)
}

/**
 * 读取未标记照片
 */
suspend fun getUntaggedPhotos(context: Context): List<ImportedFile> = withContext(Dispatchers.IO) {
    val db = AppDatabase.getInstance(context)
    val taggedHashes = db.fileTagDao().getAllFileHashesWithTags()
    val allFiles = db.fileDao().getAllFilesSuspend()
    // No tag lookup is needed for these files, so tags is set to null and the list gets the same
    // newest-created-first order as attachTags.
    allFiles.filter { it.hash !in taggedHashes }.map { it.copy(tags = null) }.sortedByDescending { it.createdAt }
}

/**
 * 为文件列表附加标签名（逗号分隔字符串）
 */
private suspend fun attachTags(
    files: List<ImportedFile>,
    db: AppDatabase
): List<ImportedFile> {
    if (files.isEmpty()) return emptyList()

    // Tags are loaded once, then one tag-id lookup runs per file; the joined names follow the
    // order of allTags, not the order of the links.
    val allTags = db.tagDao().getAllTagsSuspend()
    return files.map { file ->
        val tagIds = db.fileTagDao().getTagIdsForFile(file.hash)
        val tagNames = allTags.filter { it.id in tagIds }.joinToString(",") { it.name }
        // A file without tags gets null rather than an empty string.
        file.copy(tags = tagNames.ifEmpty { null })
    }.sortedByDescending { it.createdAt }
}

/**
 * 获取总照片数
 */
suspend fun getPhotoCount(context: Context): Int = withContext(Dispatchers.IO) {
    AppDatabase.getInstance(context).fileDao().getFileCount()
}

/**
 * 获取标签数量
 */
suspend fun getTagCount(context: Context): Int = withContext(Dispatchers.IO) {
    AppDatabase.getInstance(context).tagDao().getTagCount()
}
