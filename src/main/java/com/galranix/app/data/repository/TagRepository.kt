/*
 * Keeps tags, their links to files (keyed by file hash) and each tag's stored useCount consistent
 * in the app database. It also mirrors each file's linked tag names into that file's row.
 * Name-based and string-based entry points resolve names to tag rows through getOrCreateTag, then
 * go through the id-based link methods. Link changes adjust useCount, rebuild the file's tags
 * field via updateFileTagsString, and call triggerAutoSync. triggerAutoSync does nothing until
 * setSyncManager has been called on the shared instance from getInstance.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.FileTagEntity
import com.galranix.app.data.entity.TagEntity
import com.galranix.app.utils.AutoSyncManager
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.TagParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * 标签仓库
 * 提供标签的创建、查询、关联等操作
 */
class TagRepository private constructor(private val context: Context) {

    private val database = AppDatabase.getInstance(context)
    private val tagDao = database.tagDao()
    private val fileTagDao = database.fileTagDao()
    /**
     * Stays null until setSyncManager is called, and while null every sync trigger in this class
     * is skipped silently.
     */
    private var syncManager: SyncManager? = null

    fun setSyncManager(syncManager: SyncManager) {
        this.syncManager = syncManager
    }

    private fun triggerAutoSync() {
        syncManager?.let { AutoSyncManager.triggerSync(context, it) }
    }

    /**
     * 获取或创建标签
     */
    suspend fun getOrCreateTag(
        name: String,
        color: String = "#9B59B6",
        isPreset: Boolean = false
    ): TagEntity = withContext(Dispatchers.IO) {
        // Matches the name exactly as passed; only the list overload trims it first. A found tag
        // is returned as stored, so the color and isPreset arguments apply only when a new row is
        // created.
        val existingTag = tagDao.getTagByName(name)
        if (existingTag != null) {
            DebugLogger.log("TagRepository", "标签已存在: $name")
            return@withContext existingTag
        }
        
        DebugLogger.log("TagRepository", "创建新标签: $name")
        val tag = TagEntity(
            name = name,
            color = color,
            isPreset = isPreset,
            useCount = 0
        )
        // The row id returned by the insert is put into the copy returned below, so callers get a
        // tag whose id can be used for linking.
        val id = tagDao.insert(tag)
        DebugLogger.log("TagRepository", "标签插入成功，准备触发自动同步")
        
        // 创建标签后触发自动同步
        triggerAutoSync()
        
        tag.copy(id = id)
    }

    /**
     * 获取或创建标签（从标签字符串）
     */
    suspend fun getOrCreateTags(
        tagString: String?,
        color: String = "#9B59B6",
        isPreset: Boolean = false
    ): List<TagEntity> {
        // Null or blank input returns an empty list before TagParser is reached.
        if (tagString.isNullOrBlank()) {
            return emptyList()
        }
        val tagNames = TagParser.parseTags(tagString)
        return getOrCreateTags(tagNames, color, isPreset)
    }

    /**
     * 获取或创建多个标签
     */
    suspend fun getOrCreateTags(
        tagNames: List<String>,
        color: String = "#9B59B6",
        isPreset: Boolean = false
    ): List<TagEntity> = withContext(Dispatchers.IO) {
        val tags = mutableListOf<TagEntity>()
        // Repeated names are not merged. For example, ["a", " a "] trims both entries to "a". The
        // first creates the tag and the second finds it, so the result holds the same tag twice.
        // addTagsToFile removes such repeats with distinct.
        for (tagName in tagNames) {
            val trimmedName = tagName.trim()
            if (trimmedName.isNotEmpty()) {
                val tag = getOrCreateTag(trimmedName, color, isPreset)
                tags.add(tag)
            }
        }
        tags
    }

    /**
     * 创建标签
     */
    suspend fun insert(tag: TagEntity): Long = withContext(Dispatchers.IO) {
        val id = tagDao.insert(tag)
        triggerAutoSync()
        id
    }

    /**
     * 批量创建标签
     */
    suspend fun insertAll(tags: List<TagEntity>) = withContext(Dispatchers.IO) {
        // Unlike getOrCreateTags, a batch insert triggers only one sync for all its tags.
        tagDao.insertAll(tags)
        triggerAutoSync()
    }

    /**
     * 删除标签（只删除未被使用的标签）
     */
    suspend fun deleteTag(tagId: Long): Boolean = withContext(Dispatchers.IO) {
        // Deletion is decided by the number of existing file links, not by the stored useCount, so
        // the tag is removed only when no file is linked to it.
        val fileCount = fileTagDao.getFileCountByTagId(tagId)
        if (fileCount > 0) {
            return@withContext false // 标签正在使用，不能删除
        }
        tagDao.deleteById(tagId)
        triggerAutoSync()
        true
    }

    /**
     * 获取所有标签
     */
    fun getAllTags(): Flow<List<TagEntity>> = tagDao.getAllTags()

    /**
     * 获取所有标签（同步）
     */
    suspend fun getAllTagsSuspend(): List<TagEntity> = withContext(Dispatchers.IO) {
        tagDao.getAllTagsSuspend()
    }

    /**
     * 获取预设标签
     */
    suspend fun getPresetTags(): List<TagEntity> = withContext(Dispatchers.IO) {
        tagDao.getPresetTags()
    }

    /**
     * 根据名称获取标签
     */
    suspend fun getTagByName(name: String): TagEntity? = withContext(Dispatchers.IO) {
        tagDao.getTagByName(name)
    }

    /**
     * 根据 ID 获取标签
     */
    suspend fun getTagById(tagId: Long): TagEntity? = withContext(Dispatchers.IO) {
        tagDao.getTagById(tagId)
    }

    /**
     * 根据 IDs 获取标签
     */
    suspend fun getTagsByIds(tagIds: List<Long>): List<TagEntity> = withContext(Dispatchers.IO) {
        tagDao.getTagsByIds(tagIds)
    }

    /**
     * 获取标签数量
     */
    suspend fun getTagCount(): Int = withContext(Dispatchers.IO) {
        tagDao.getTagCount()
    }

    /**
     * 获取所有标签名称
     */
    suspend fun getAllTagNames(): List<String> = withContext(Dispatchers.IO) {
        tagDao.getAllTagsSuspend().map { it.name }
    }

    /**
     * 获取标签使用计数
     */
    suspend fun getTagUseCount(tagId: Long): Int = withContext(Dispatchers.IO) {
        // Counts link rows rather than reading the tag's stored useCount field.
        fileTagDao.getFileCountByTagId(tagId)
    }

    /**
     * 为文件添加标签（通过标签 IDs）
     */
    suspend fun addTagsToFile(fileHash: String, tagIds: List<Long>) {
        DebugLogger.log("TagRepository", "========== addTagsToFile 被调用 ==========")
        DebugLogger.log("TagRepository", "fileHash: $fileHash, tagIds: $tagIds")
        
        withContext(Dispatchers.IO) {
            val existingTagIds = fileTagDao.getTagIdsForFile(fileHash).toSet()
            DebugLogger.log("TagRepository", "existingTagIds: $existingTagIds")
            // Drops repeated ids and ids the file already has, so no link is inserted twice and no
            // count is raised twice. For example, tagIds [3, 3, 5] with existing {5} gives [3],
            // which means one insert and useCount of tag 3 goes up by 1.
            val newTagIds = tagIds.distinct().filter { it !in existingTagIds }
            DebugLogger.log("TagRepository", "newTagIds: $newTagIds")

            // 有新标签添加时才触发同步
            var hasChanges = false
            for (tagId in newTagIds) {
                DebugLogger.log("TagRepository", "插入关联: fileHash=$fileHash, tagId=$tagId")
                fileTagDao.insert(FileTagEntity(fileHash = fileHash, tagId = tagId))
                tagDao.incrementUseCount(tagId)
                hasChanges = true
            }

            // When every id was already linked, the file row is left untouched and no sync is
            // triggered.
            if (hasChanges) {
                DebugLogger.log("TagRepository", "有新标签关联，准备触发自动同步")
                // 更新文件的 tags 字段
                updateFileTagsString(fileHash)
                // 触发自动同步
                triggerAutoSync()
            } else {
                DebugLogger.log("TagRepository", "没有新标签关联，不触发自动同步")
            }
        }
    }

    /**
     * 为文件添加标签（通过标签名称）
     */
    suspend fun addTagsToFileByName(fileHash: String, tagNames: List<String>) {
        // Any names that don't exist yet are created first, and each creation may trigger its own
        // sync before the links are added.
        val tags = getOrCreateTags(tagNames)
        addTagsToFile(fileHash, tags.map { it.id })
    }

    /**
     * 为文件添加标签（通过标签字符串）
     */
    suspend fun addTagsToFileByString(fileHash: String, tagString: String?) {
        if (tagString.isNullOrBlank()) return
        val tags = getOrCreateTags(tagString)
        addTagsToFile(fileHash, tags.map { it.id })
    }

    /**
     * 为文件添加单个标签
     */
    suspend fun addTagToFile(fileHash: String, tagId: Long) = withContext(Dispatchers.IO) {
        // Does the same check as addTagsToFile for a single id. The file row and sync are updated
        // only when the link is new.
        val existingTagIds = fileTagDao.getTagIdsForFile(fileHash)
        if (tagId !in existingTagIds) {
            fileTagDao.insert(FileTagEntity(fileHash = fileHash, tagId = tagId))
            tagDao.incrementUseCount(tagId)
            updateFileTagsString(fileHash)
            triggerAutoSync()
        }
    }

    /**
     * 从文件移除标签
     */
    suspend fun removeTagFromFile(fileHash: String, tagId: Long) = withContext(Dispatchers.IO) {
        // The count is lowered only when a link row was actually deleted. The file's tags field is
        // rebuilt and a sync is triggered even when nothing was removed.
        if (fileTagDao.deleteByFileAndTag(fileHash, tagId) > 0) {
            tagDao.decrementUseCount(tagId)
        }
        updateFileTagsString(fileHash)
        triggerAutoSync()
    }

    /**
     * 根据标签名称从文件移除标签
     * @param fileHash 文件哈希值
     * @param tagName 标签名称
     * @return 是否成功移除（如果标签不存在或出错，返回 false）
     */
    suspend fun removeTagFromFileByName(fileHash: String, tagName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // 先根据标签名称获取标签信息
            val tag = tagDao.getTagByName(tagName) ?: return@withContext false
            
            // 使用标签 ID 删除关联
            if (fileTagDao.deleteByFileAndTag(fileHash, tag.id) > 0) {
                tagDao.decrementUseCount(tag.id)
            }
            updateFileTagsString(fileHash)
            triggerAutoSync()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 从文件移除所有标签
     */
    suspend fun removeAllTagsFromFile(fileHash: String) = withContext(Dispatchers.IO) {
        // The ids are read before the links are deleted, because afterwards the tags whose counts
        // must be lowered can no longer be found.
        val tagIds = fileTagDao.getTagIdsForFile(fileHash)
        fileTagDao.deleteByFileHash(fileHash)
        tagIds.forEach { tagId ->
            tagDao.decrementUseCount(tagId)
        }
        updateFileTagsString(fileHash)
        triggerAutoSync()
    }

    /**
     * 获取文件的所有标签
     */
    suspend fun getTagsForFile(fileHash: String): List<TagEntity> = withContext(Dispatchers.IO) {
        val tagIds = fileTagDao.getTagIdsForFile(fileHash)
        if (tagIds.isEmpty()) {
            emptyList()
        } else {
            // Makes one lookup per linked id, in link order. mapNotNull drops ids whose tag row no
            // longer exists.
            tagIds.mapNotNull { tagId -> tagDao.getTagById(tagId) }
        }
    }

    /**
     * 获取文件的标签 IDs
     */
    suspend fun getTagIdsForFile(fileHash: String): List<Long> = withContext(Dispatchers.IO) {
        fileTagDao.getTagIdsForFile(fileHash)
    }

    /**
     * 批量获取多个文件的标签
     */
    suspend fun getTagsForFiles(fileHashes: List<String>): Map<String, List<String>> = withContext(Dispatchers.IO) {
        val result = mutableMapOf<String, List<String>>()

        // Every hash gets an entry, with an empty list if it has no tags. A hash repeated in the
        // input simply overwrites its own entry.
        for (fileHash in fileHashes) {
            val tagNames = mutableListOf<String>()

            val tags = getTagsForFile(fileHash)
            tags.forEach { tag ->
                tagNames.add(tag.name)
            }

            result[fileHash] = tagNames
        }

        result
    }

    /**
     * 更新文件的 tags 字段
     */
    private suspend fun updateFileTagsString(fileHash: String) {
        try {
            // Loads all tags and keeps the linked ones, so the joined names follow the order of
            // getAllTagsSuspend rather than link order. Tags 2 and 7 named "b" and "a" give "b,a"
            // if the full list returns b first.
            val tags = tagDao.getAllTagsSuspend()
            val tagIds = fileTagDao.getTagIdsForFile(fileHash)
            val tagNames = tags.filter { it.id in tagIds }.map { it.name }
            val tagString = tagNames.joinToString(",")

            database.fileDao().getByHash(fileHash)?.let { file ->
                val updatedFile = file.copy(tags = tagString.ifEmpty { null })
                database.fileDao().update(updatedFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取所有标签（用于同步）
     */
    suspend fun getAllTagsForSync(): List<TagEntity> = withContext(Dispatchers.IO) {
        tagDao.getAllTagsSuspend()
    }

    companion object {
        /**
         * The volatile field with a second check inside synchronized means concurrent first calls
         * create only one instance.
         */
        @Volatile
        private var INSTANCE: TagRepository? = null

        fun getInstance(context: Context): TagRepository {
            return INSTANCE ?: synchronized(this) {
                // Stores the application context rather than the caller's, so the long-lived
                // singleton does not keep a shorter-lived context such as an Activity.
                INSTANCE ?: TagRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
