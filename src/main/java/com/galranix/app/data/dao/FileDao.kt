/*
 * Room access to imported_files, where each file is identified by its hash. Besides plain insert,
 * update and delete, it groups and filters photos in two ways. One way matches the photoTag text
 * with LIKE patterns, where each underscore stands for exactly one character. The other uses the
 * createdAt or takenTime millisecond timestamps, either turned into UTC year-month text by
 * SQLite's strftime or compared as ranges. searchFilesByTag finds files through the file_tags and
 * tags tables, and getFilesByYearMonth builds a local-time month range and hands it to
 * getFilesByTakenTimeRange.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galranix.app.data.entity.ImportedFile

import kotlinx.coroutines.flow.Flow

@Dao
interface FileDao {

    /**
     * Newest createdAt first; timestamp only decides the order between rows with equal createdAt.
     */
    @Query("SELECT * FROM imported_files ORDER BY createdAt DESC, timestamp DESC")
    fun getAllFiles(): Flow<List<ImportedFile>>

    @Query("SELECT * FROM imported_files")
    suspend fun getAllFilesSuspend(): List<ImportedFile>

    /**
     * Returns null when no file has this hash.
     */
    @Query("SELECT * FROM imported_files WHERE hash = :hash")
    suspend fun getByHash(hash: String): ImportedFile?

    @Query("SELECT * FROM imported_files WHERE hash IN (:hashes)")
    suspend fun getFilesByHashes(hashes: List<String>): List<ImportedFile>

    /**
     * REPLACE overwrites a row with a conflicting key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(file: ImportedFile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(files: List<ImportedFile>)

    @Update
    suspend fun update(file: ImportedFile)

    @Delete
    suspend fun delete(file: ImportedFile)

    @Query("DELETE FROM imported_files WHERE hash = :hash")
    suspend fun deleteByHash(hash: String)

    @Query("DELETE FROM imported_files")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM imported_files")
    suspend fun getFileCount(): Int

    /**
     * Returns null on an empty table, because MAX over no rows is NULL.
     */
    @Query("SELECT MAX(updatedAt) FROM imported_files")
    suspend fun getLastUpdateTime(): Long?

    @Query("SELECT DISTINCT hash FROM imported_files")
    suspend fun getAllFileHashes(): List<String>

    @Query("SELECT * FROM imported_files WHERE photoTag = :tag ORDER BY createdAt DESC")
    fun getFilesByTag(tag: String): Flow<List<ImportedFile>>

    /**
     * The pattern matches only seven-character tags made of four characters, a dash and two
     * characters.
     */
    @Query("SELECT DISTINCT photoTag FROM imported_files WHERE photoTag LIKE '____-__'")
    suspend fun getAllYearMonthTags(): List<String?>

    /**
     * Keeps tags of the shape four characters, dash, two, dash, two, takes their first four
     * characters and returns each value once, highest first; the result type is Int, so those
     * characters are expected to be digits.
     */
    @Query("SELECT DISTINCT SUBSTR(photoTag, 1, 4) FROM imported_files WHERE photoTag LIKE '____-__-__' ORDER BY SUBSTR(photoTag, 1, 4) DESC")
    suspend fun getAllYears(): List<Int>

    /**
     * The argument is joined with '-__', so a tag matches only if it equals the argument followed
     * by a dash and exactly two more characters; any % or _ inside the argument also acts as a
     * wildcard.
     */
    @Query("SELECT * FROM imported_files WHERE photoTag LIKE :monthDay || '-__'")
    suspend fun getPhotosByMonthDay(monthDay: String): List<ImportedFile>

    /**
     * Same pattern rule as getPhotosByMonthDay: the argument, a dash, then exactly two characters.
     */
    @Query("SELECT * FROM imported_files WHERE photoTag LIKE :fullDate || '-__'")
    suspend fun getPhotosByYearMonthDay(fullDate: String): List<ImportedFile>

    /**
     * Matches the argument followed by a dash, two characters, another dash and two more
     * characters.
     */
    @Query("SELECT * FROM imported_files WHERE photoTag LIKE :year || '-__-__'")
    suspend fun getPhotosByYear(year: String): List<ImportedFile>

    /**
     * createdAt is in milliseconds, so it is divided by 1000 before 'unixepoch', and strftime then
     * gives UTC year-month text. Rows with createdAt 0 or below are left out. GROUP_CONCAT joins
     * each group's hashes with commas, in no guaranteed order.
     */
    @Query("SELECT strftime('%Y-%m', createdAt/1000, 'unixepoch') as yearMonth, GROUP_CONCAT(hash) as photoHashes FROM imported_files WHERE createdAt > 0 GROUP BY strftime('%Y-%m', createdAt/1000, 'unixepoch') ORDER BY yearMonth DESC")
    suspend fun getTimeGroupedPhotos(): List<TimeGroupResult>

    /**
     * Uses the same UTC conversion as getTimeGroupedPhotos, so a yearMonth taken from its results
     * selects the same rows.
     */
    @Query("SELECT * FROM imported_files WHERE strftime('%Y-%m', createdAt/1000, 'unixepoch') = :yearMonth ORDER BY createdAt DESC")
    suspend fun getPhotosByTime(yearMonth: String): List<ImportedFile>

    /**
     * NULL, empty and space-only tags all count as untagged; only photoTag is checked, not
     * file_tags.
     */
    @Query("SELECT * FROM imported_files WHERE photoTag IS NULL OR photoTag = '' OR TRIM(photoTag) = ''")
    fun getUntaggedFiles(): Flow<List<ImportedFile>>

    /**
     * 按时间范围查询照片
     */
    @Query("SELECT * FROM imported_files WHERE createdAt >= :startTime AND createdAt <= :endTime ORDER BY createdAt DESC")
    suspend fun getFilesByTimeRange(startTime: Long, endTime: Long): List<ImportedFile>

    /**
     * 标签名包含 query 的照片（海报选图的标签检索）
     */
    @Query("SELECT * FROM imported_files WHERE hash IN (SELECT ft.fileHash FROM file_tags ft INNER JOIN tags t ON ft.tagId = t.id WHERE t.name LIKE '%' || :query || '%') ORDER BY takenTime DESC")
    suspend fun searchFilesByTag(query: String): List<ImportedFile>

    /**
     * The end bound is exclusive, unlike getFilesByTimeRange, so two adjacent month ranges never
     * both contain the boundary millisecond.
     */
    @Query("SELECT * FROM imported_files WHERE takenTime >= :startTime AND takenTime < :endTime ORDER BY takenTime DESC")
    suspend fun getFilesByTakenTimeRange(startTime: Long, endTime: Long): List<ImportedFile>

    /**
     * 拍摄于某年某月（本地时区）的照片
     */
    suspend fun getFilesByYearMonth(year: Int, month: Int): List<ImportedFile> {
        // clear() resets every field, so the start is midnight on day 1 in the default time zone;
        // Calendar months count from 0, hence month - 1.
        val start = java.util.Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
        // The clone keeps start unchanged; adding one month gives the first instant of the next
        // month, and month 12 rolls over to month 1 of year + 1.
        val end = (start.clone() as java.util.Calendar).apply { add(java.util.Calendar.MONTH, 1) }
        return getFilesByTakenTimeRange(start.timeInMillis, end.timeInMillis)
    }

    /**
     * Row shape for getTimeGroupedPhotos; the aliases yearMonth and photoHashes must match these
     * property names, and photoHashes is a single comma-joined string.
     */
    data class TimeGroupResult(
        val yearMonth: String,
        val photoHashes: String
    )
}
