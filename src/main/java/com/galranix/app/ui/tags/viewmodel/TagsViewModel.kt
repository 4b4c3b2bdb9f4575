package com.galranix.app.ui.tags.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galranix.app.data.getAllPhotos
import com.galranix.app.data.getPhotosByTag
import com.galranix.app.data.getUntaggedPhotos
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.FileTagEntity
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.model.TagWithPhotos
import com.galranix.app.data.model.TimeSectionWithPhotos
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TagsViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    private val tagDao = database.tagDao()
    private val fileDao = database.fileDao()
    private val fileTagDao = database.fileTagDao()
    private val tagRepository = TagRepository.getInstance(application)

    private val _uiState = MutableStateFlow(TagsUiState())
    val uiState: StateFlow<TagsUiState> = _uiState.asStateFlow()

    /**
     * The three loads run as separate coroutines, and each one changes only its own fields through
     * update, so they cannot overwrite each other whatever order they finish in.
     */
    init {
        loadAllTagsForPicker()
        loadAllYears()
        loadAllYearMonthTags()
    }

    fun loadAllPhotos() {
        viewModelScope.launch {
            DebugLogger.log("TagsViewModel", "加载全部照片")
            _uiState.update { it.copy(dataMode = DataMode.ALL_PHOTOS, searchQuery = "", loading = true) }
            try {
                val photos = getAllPhotos(getApplication()).sortedByDescending { it.takenTime }
                _uiState.update { it.copy(photos = photos, selectedTags = emptyList(), loading = false) }
                DebugLogger.log("TagsViewModel", "全部照片加载完成，数量=${photos.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "加载失败: ${e.message}")
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    fun loadTagGroupedPhotos() {
        viewModelScope.launch {
            DebugLogger.log("TagsViewModel", "加载标签分组")
            _uiState.update { it.copy(dataMode = DataMode.TAG_GROUP, searchQuery = "", loading = true) }
            try {
                val tagsWithCount = tagDao.getAllTagsWithCount()
                val sections = mutableListOf<TagWithPhotos>()
                for (tag in tagsWithCount) {
                    val photos = getPhotosByTag(getApplication(), tag.name)
                    // Tags that currently match no photos get no section, so the count in the log
                    // can be lower than the number of tags.
                    if (photos.isNotEmpty()) {
                        sections.add(TagWithPhotos(tag.name, photos))
                    }
                }
                val untaggedPhotos = getUntaggedPhotos(getApplication())
                if (untaggedPhotos.isNotEmpty()) {
                    // The untagged section is inserted at index 0 after the loop, so it always
                    // comes first whatever order the tag sections have.
                    sections.add(0, TagWithPhotos("无标签", untaggedPhotos))
                }
                _uiState.update { it.copy(tagSections = sections, loading = false) }
                DebugLogger.log("TagsViewModel", "标签分组加载完成，数量=${sections.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "加载失败: ${e.message}")
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    fun loadTimeGroupedPhotos() {
        viewModelScope.launch {
            DebugLogger.log("TagsViewModel", "加载时间分组")
            _uiState.update { it.copy(dataMode = DataMode.TIME_GROUP, searchQuery = "", loading = true) }
            try {
                val allPhotos = getAllPhotos(getApplication())
                val groupedByMonth = mutableMapOf<String, MutableList<ImportedFile>>()
                for (photo in allPhotos) {
                    // Calendar.getInstance() uses the device's default time zone, so a photo taken
                    // near midnight on a month boundary can land in a different month when the
                    // zone changes.
                    val cal = java.util.Calendar.getInstance()
                    cal.timeInMillis = photo.takenTime
                    val year = cal.get(java.util.Calendar.YEAR)
                    // Calendar.MONTH counts from 0, so a March photo gives 2 + 1 = 3 and the key
                    // "2024年3月".
                    val month = cal.get(java.util.Calendar.MONTH) + 1
                    val key = "${year}年${month}月"
                    groupedByMonth.getOrPut(key) { mutableListOf() }.add(photo)
                }
                val sections = groupedByMonth.map { (title, photos) ->
                    TimeSectionWithPhotos(title, photos)
                }.sortedByDescending { it.title }
                _uiState.update { it.copy(timeSections = sections, loading = false) }
                DebugLogger.log("TagsViewModel", "时间分组加载完成，数量=${sections.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "加载失败: ${e.message}")
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    fun executeSearch(query: String) {
        viewModelScope.launch {
            // Search leaves dataMode unchanged and only replaces photos.
            _uiState.update { it.copy(searchQuery = query, loading = true) }
            try {
                // Match photos whose tag string contains the query
                val photos = getAllPhotos(getApplication()).filter { it.tags?.contains(query) == true }
                _uiState.update { it.copy(photos = photos, loading = false) }
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "搜索失败: ${e.message}")
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    fun toggleDisplayMode() {
        _uiState.update {
            // Any mode other than GRID switches to GRID.
            it.copy(displayMode = if (it.displayMode == DisplayMode.GRID) DisplayMode.LIST else DisplayMode.GRID)
        }
    }

    private fun loadAllYears() {
        viewModelScope.launch {
            try {
                val years = fileDao.getAllYears()
                _uiState.update { it.copy(years = years) }
                DebugLogger.log("TagsViewModel", "年标签加载完成，数量=${years.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "年标签加载失败: ${e.message}")
            }
        }
    }

    private fun loadAllYearMonthTags() {
        viewModelScope.launch {
            try {
                val tags = fileDao.getAllYearMonthTags()
                _uiState.update { it.copy(yearMonthTags = tags) }
                DebugLogger.log("TagsViewModel", "年月标签加载完成，数量=${tags.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "年月标签加载失败: ${e.message}")
            }
        }
    }

    private fun loadAllTagsForPicker() {
        viewModelScope.launch {
            try {
                val allTags = tagDao.getAllTagsWithCount()
                _uiState.update { it.copy(pickerTags = allTags) }
                DebugLogger.log("TagsViewModel", "弹窗标签加载完成，数量=${allTags.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "弹窗标签加载失败: ${e.message}")
            }
        }
    }

    suspend fun addTagsToFile(fileHash: String, tagNames: List<String>): Boolean {
        DebugLogger.log("TagsViewModel", "========== addTagsToFile 被调用 ==========")
        DebugLogger.log("TagsViewModel", "fileHash: $fileHash, tagNames: $tagNames")
        return try {
            for (tagName in tagNames) {
                // The tag is fetched or created even when the file already has it, so a new name
                // always becomes a tag.
                val tag = tagRepository.getOrCreateTag(tagName, "#FFB300", false)
                DebugLogger.log("TagsViewModel", "获取/创建标签: name=${tag.name}, id=${tag.id}")
                // The file's links are read again on every pass, so a name repeated in tagNames is
                // linked and counted only once.
                val existingTagIds = fileTagDao.getTagIdsForFile(fileHash)
                if (!existingTagIds.contains(tag.id)) {
                    fileTagDao.insert(
                        FileTagEntity(
                            fileHash = fileHash,
                            tagId = tag.id
                        )
                    )
                    // The use count rises only when a new link is made, so calling this again with
                    // the same tags leaves counts unchanged.
                    tagDao.incrementUseCount(tag.id)
                    DebugLogger.log("TagsViewModel", "添加关联成功: fileHash=$fileHash, tagId=${tag.id}")
                } else {
                    DebugLogger.log("TagsViewModel", "关联已存在，跳过")
                }
            }
            // This runs only when every link succeeded. If one insert throws, the earlier links
            // stay in the database but the file's tags string is not rebuilt, and false is
            // returned.
            updateFileTagsString(fileHash)
            DebugLogger.log("TagsViewModel", "addTagsToFile 执行完成，返回 true")
            true
        } catch (e: Exception) {
            DebugLogger.log("TagsViewModel", "添加标签失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Rebuilds the comma-joined tags column from the link table, so names follow the order of
     * getAllTagsSuspend, not the order they were added. Errors here are swallowed, so callers
     * still return true.
     */
    private suspend fun updateFileTagsString(fileHash: String) {
        try {
            val allTags = tagDao.getAllTagsSuspend()
            val fileTagIds = fileTagDao.getTagIdsForFile(fileHash)
            val fileTags = allTags.filter { it.id in fileTagIds }.map { it.name }
            val newTagsStr = fileTags.joinToString(",")
            val file = fileDao.getByHash(fileHash)
            if (file != null) {
                // A file with no links gets null rather than an empty string.
                fileDao.update(file.copy(tags = if (newTagsStr.isEmpty()) null else newTagsStr))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun addTagsToFiles(fileHashes: List<String>, tagNames: List<String>): Boolean {
        DebugLogger.log("TagsViewModel", "========== addTagsToFiles 被调用 ==========")
        DebugLogger.log("TagsViewModel", "fileHashes: $fileHashes, tagNames: $tagNames")
        return try {
            for (tagName in tagNames) {
                val tag = tagRepository.getOrCreateTag(tagName, "#FFB300", false)
                DebugLogger.log("TagsViewModel", "获取/创建标签: name=${tag.name}, id=${tag.id}")
                for (fileHash in fileHashes) {
                    val existingTagIds = fileTagDao.getTagIdsForFile(fileHash)
                    if (!existingTagIds.contains(tag.id)) {
                        fileTagDao.insert(
                            FileTagEntity(
                                fileHash = fileHash,
                                tagId = tag.id
                            )
                        )
                        tagDao.incrementUseCount(tag.id)
                        DebugLogger.log("TagsViewModel", "添加关联成功: fileHash=$fileHash, tagId=${tag.id}")
                    }
                }
            }
            // The strings are rebuilt after all links exist, so each file is rewritten once rather
            // than once per tag.
            for (fileHash in fileHashes) {
                updateFileTagsString(fileHash)
            }
            DebugLogger.log("TagsViewModel", "addTagsToFiles 执行完成，返回 true")
            true
        } catch (e: Exception) {
            DebugLogger.log("TagsViewModel", "批量添加标签失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    suspend fun getAllTagsWithFileCount(): List<com.galranix.app.data.model.TagWithCount> {
        return tagDao.getAllTagsWithCount()
    }
}
