/*
 * Room access to tags, plus queries that combine tags with file_tags and imported_files. Tags are
 * listed by displayOrder, then by useCount or by a live link count. useCount is a stored counter
 * changed only by the increment and decrement methods, while fileCount in getAllTagsWithCount is
 * counted from file_tags at query time, so the two can differ. The untagged-photo and by-name
 * queries read imported_files through the link table.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.entity.TagEntity
import com.galranix.app.data.model.TagWithCount

import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {

    @Query("SELECT * FROM tags ORDER BY displayOrder ASC, useCount DESC")
    fun getAllTags(): Flow<List<TagEntity>>

    @Query("SELECT * FROM tags WHERE id = :tagId")
    suspend fun getTagById(tagId: Long): TagEntity?

    @Query("SELECT * FROM tags WHERE name = :name")
    suspend fun getTagByName(name: String): TagEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tag: TagEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tags: List<TagEntity>)

    @Update
    suspend fun update(tag: TagEntity)

    @Delete
    suspend fun delete(tag: TagEntity)

    @Query("DELETE FROM tags WHERE id = :tagId")
    suspend fun deleteById(tagId: Long)

    /**
     * Raises the stored counter only; no file_tags link is created.
     */
    @Query("UPDATE tags SET useCount = useCount + 1 WHERE id = :tagId")
    suspend fun incrementUseCount(tagId: Long)

    /**
     * The useCount > 0 condition stops the counter at zero; on a tag already at 0 the call changes
     * nothing.
     */
    @Query("UPDATE tags SET useCount = useCount - 1 WHERE id = :tagId AND useCount > 0")
    suspend fun decrementUseCount(tagId: Long)

    /**
     * Adds increment in a single statement, and no lower bound is applied.
     */
    @Query("UPDATE tags SET useCount = useCount + :increment WHERE id = :tagId")
    suspend fun incrementUseCountBy(tagId: Long, increment: Int)

    @Query("SELECT * FROM tags ORDER BY displayOrder ASC, useCount DESC")
    suspend fun getAllTagsSuspend(): List<TagEntity>
    
    /**
     * LEFT JOIN keeps tags without links, and COUNT(ft.id) counts only matched rows, so those tags
     * get fileCount 0; a tag linked to 3 files gets 3.
     */
    @Query("""
        SELECT t.*, COUNT(ft.id) as fileCount 
        FROM tags t 
        LEFT JOIN file_tags ft ON t.id = ft.tagId 
        GROUP BY t.id 
        ORDER BY t.displayOrder ASC, fileCount DESC
    """)
    suspend fun getAllTagsWithCount(): List<TagWithCount>


    /**
     * TYPE_PRESET is a compile-time constant, so its value is built into the SQL string.
     */
    @Query("SELECT * FROM tags WHERE tagType = '${TagEntity.TYPE_PRESET}' ORDER BY displayOrder ASC, useCount DESC")
    suspend fun getPresetTags(): List<TagEntity>

    @Query("SELECT COUNT(*) FROM tags")
    suspend fun getTagCount(): Int

    @Query("SELECT * FROM tags WHERE id IN (:tagIds)")
    suspend fun getTagsByIds(tagIds: List<Long>): List<TagEntity>

    /**
     * A photo counts as untagged only if its photoTag is NULL or blank and it has no file_tags
     * link; FileDao.getUntaggedFiles checks photoTag alone.
     */
    @Query("""
        SELECT * FROM imported_files 
        WHERE (photoTag IS NULL OR TRIM(photoTag) = '') 
        AND hash NOT IN (
            SELECT DISTINCT fileHash FROM file_tags
        )
        ORDER BY createdAt DESC
    """)
    suspend fun getUntaggedPhotos(): List<ImportedFile>

    /**
     * Matches the tag name exactly, unlike FileDao.searchFilesByTag, which matches any tag name
     * that contains the query.
     */
    @Query("SELECT * FROM imported_files WHERE hash IN (SELECT ft.fileHash FROM file_tags ft INNER JOIN tags t ON ft.tagId = t.id WHERE t.name = :tagName) ORDER BY createdAt DESC")
    suspend fun getPhotosByTagName(tagName: String): List<ImportedFile>
}
