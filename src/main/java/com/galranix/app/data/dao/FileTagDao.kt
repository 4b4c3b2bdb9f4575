/*
 * Room access to file_tags, the link table that pairs a file hash with a tag id. Links can be
 * added, removed by file, by tag or by the pair, and counted in either direction. None of these
 * methods changes tags.useCount, so code that keeps that counter in step has to call TagDao
 * separately.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.FileTagEntity

@Dao
interface FileTagDao {

    /**
     * REPLACE means inserting a link whose key already exists overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(fileTag: FileTagEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(fileTags: List<FileTagEntity>)

    @Delete
    suspend fun delete(fileTag: FileTagEntity)

    /**
     * Removes one file-tag link only; the tag row and its useCount are left unchanged. Returns the
     * number of links deleted (0 when the file did not have the tag).
     */
    @Query("DELETE FROM file_tags WHERE fileHash = :fileHash AND tagId = :tagId")
    suspend fun deleteByFileAndTag(fileHash: String, tagId: Long): Int

    /**
     * Removes every link of one file; the tag rows themselves stay.
     */
    @Query("DELETE FROM file_tags WHERE fileHash = :fileHash")
    suspend fun deleteByFileHash(fileHash: String)

    @Query("DELETE FROM file_tags WHERE tagId = :tagId")
    suspend fun deleteByTagId(tagId: Long)

    @Query("SELECT tagId FROM file_tags WHERE fileHash = :fileHash")
    suspend fun getTagIdsForFile(fileHash: String): List<Long>

    @Query("SELECT fileHash FROM file_tags WHERE tagId = :tagId")
    suspend fun getFileHashesByTagId(tagId: Long): List<String>

    /**
     * Counts links live, so it can differ from the stored tags.useCount.
     */
    @Query("SELECT COUNT(*) FROM file_tags WHERE tagId = :tagId")
    suspend fun getFileCountByTagId(tagId: Long): Int

    @Query("SELECT COUNT(*) FROM file_tags WHERE fileHash = :fileHash")
    suspend fun getTagCountForFile(fileHash: String): Int

    /**
     * 获取所有有关联标签的文件哈希
     */
    @Query("SELECT DISTINCT fileHash FROM file_tags")
    suspend fun getAllFileHashesWithTags(): List<String>
}
