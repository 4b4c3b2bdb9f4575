/*
 * A view model that loads photos in one of several modes and publishes everything through a single
 * StateFlow of TagsUiState. Each loader launches in viewModelScope and first sets dataMode, clears
 * searchQuery and raises isLoading. It then writes its result list and lowers isLoading, or on an
 * exception only lowers isLoading. runSearch turns a prefixed query string into a call to one of
 * the data-layer photo queries. The tag-writing methods insert file-tag links and then rebuild the
 * file row's comma-joined tags column from those links.
 */
package com.galranix.app.ui.tags.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galranix.app.data.getAllPhotos
import com.galranix.app.data.getPhotosByMonthDay
import com.galranix.app.data.getPhotosByTag
import com.galranix.app.data.getPhotosByTime
import com.galranix.app.data.getPhotosByYear
import com.galranix.app.data.getPhotosByYearMonthDay
import com.galranix.app.data.getUntaggedPhotos
import com.galranix.app.data.getYearMonthTags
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

    /**
     * Tag rows, file rows and file-tag links are read and written through these three DAOs from
     * one database instance. Only tag creation goes through tagRepository.
     */
    private val database = AppDatabase.getInstance(application)
    private val tagDao = database.tagDao()
    private val fileDao = database.fileDao()
    private val fileTagDao = database.fileTagDao()
    private val tagRepository = TagRepository.getInstance(application)

    /**
     * Every change goes through update with copy, so fields a copy does not name keep their old
     * values. For example, allPhotos survives a switch to TAG_GROUP.
     */
    private val _uiState = MutableStateFlow(TagsUiState())
    val uiState: StateFlow<TagsUiState> = _uiState.asStateFlow()

    init {
        // These three launches run concurrently and each writes a different field. None of them
        // touches dataMode or isLoading, so the order they finish in does not matter.
        loadAllTagsForPicker()
        loadAllYears()
        loadAllYearMonthTags()
    }

    fun loadAllPhotos() {
        viewModelScope.launch {
            DebugLogger.log("TagsViewModel", "加载全部照片")
            _uiState.update { it.copy(dataMode = DataMode.ALL_PHOTOS, searchQuery = "", isLoading = true) }
            try {
                // Sorting by takenTime descending puts the newest photo first.
                val photos = getAllPhotos(getApplication()).sortedByDescending { it.takenTime }
                _uiState.update { it.copy(allPhotos = photos, isLoading = false) }
                DebugLogger.log("TagsViewModel", "全部照片加载完成，数量=${photos.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "加载失败: ${e.message}")
                // On failure the earlier allPhotos list stays in state, while dataMode has already
                // moved to ALL_PHOTOS.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun loadTagGroupedPhotos() {
        viewModelScope.launch {
            DebugLogger.log("TagsViewModel", "加载标签分组")
            _uiState.update { it.copy(dataMode = DataMode.TAG_GROUP, searchQuery = "", isLoading = true) }
            try {
                // This runs one getPhotosByTag query per tag in the order getAllTagsWithCount
                // returns them. A tag whose query comes back empty gets no section.
                val tagsWithCount = tagDao.getAllTagsWithCount()
                val sections = mutableListOf<TagWithPhotos>()
                for (tag in tagsWithCount) {
                    val photos = getPhotosByTag(getApplication(), tag.name)
                    if (photos.isNotEmpty()) {
                        sections.add(TagWithPhotos(tag.name, photos))
                    }
                }
                val untaggedPhotos = getUntaggedPhotos(getApplication())
                if (untaggedPhotos.isNotEmpty()) {
                    // Inserting at index 0 puts the untagged section ahead of every tag section.
                    // runSearch maps this same title back to getUntaggedPhotos, so searching by
                    // the section title finds the same photos.
                    sections.add(0, TagWithPhotos("无标签", untaggedPhotos))
                }
                _uiState.update { it.copy(tagGroupedPhotos = sections, isLoading = false) }
                DebugLogger.log("TagsViewModel", "标签分组加载完成，数量=${sections.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "加载失败: ${e.message}")
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun loadTimeGroupedPhotos() {
        viewModelScope.launch {
            DebugLogger.log("TagsViewModel", "加载时间分组")
            _uiState.update { it.copy(dataMode = DataMode.TIME_GROUP, searchQuery = "", isLoading = true) }
            try {
                // Newest first, so the insertion-ordered map below yields the months, and the photos
                // within each month, newest first.
                val allPhotos = getAllPhotos(getApplication()).sortedByDescending { it.takenTime }
                val groupedByMonth = mutableMapOf<String, MutableList<ImportedFile>>()
                for (photo in allPhotos) {
                    // The calendar is resolved in the device's default time zone, so month
                    // boundaries are local. Calendar.MONTH is zero-based: a March timestamp gives
                    // 2, which becomes 3 after the addition.
                    val cal = java.util.Calendar.getInstance()
                    cal.timeInMillis = photo.takenTime
                    val year = cal.get(java.util.Calendar.YEAR)
                    val month = cal.get(java.util.Calendar.MONTH) + 1
                    val key = "${year}年${month}月"
                    // mutableMapOf keeps insertion order. Because input is newest first, the first
                    // photo of each month creates its key, and months appear newest first.
                    groupedByMonth.getOrPut(key) { mutableListOf() }.add(photo)
                }
                // Mapping the ordered entries keeps month order and each month's photo order in
                // the sections.
                val sections = groupedByMonth.map { (title, photos) ->
                    TimeSectionWithPhotos(title, photos)
                }
                _uiState.update { it.copy(timeGroupedPhotos = sections, isLoading = false) }
                DebugLogger.log("TagsViewModel", "时间分组加载完成，数量=${sections.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "加载失败: ${e.message}")
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Switches to SEARCH and runs the query through runSearch, which reads its prefix.
     */
    fun executeSearch(query: String) {
        // executeSearch returns at once. runSearch suspends until the results or the failure have
        // been written to state.
        viewModelScope.launch {
            runSearch(query)
        }
    }

    internal suspend fun runSearch(query: String) {
        DebugLogger.log("TagsViewModel", "执行搜索: $query")

        // 更新 UI 状态
        _uiState.update { it.copy(dataMode = DataMode.SEARCH, searchQuery = query, isLoading = true) }

        try {
            val photos =
                when {
                    // Branches are tested top to bottom, so the exact query "untagged" wins before
                    // any prefix. "year:" cannot match "year_month:" because the colon must come
                    // right after "year".
                    query == "untagged" -> getUntaggedPhotos(getApplication())
                    query.startsWith("tag:") -> {
                        val tagPart = query.removePrefix("tag:")
                        DebugLogger.log("TagsViewModel", "标签搜索(tag前缀): tagPart=$tagPart")
                        if (tagPart == "无标签") {
                            getUntaggedPhotos(getApplication())
                        } else if (tagPart.contains(",")) {
                            // Each comma-separated name is trimmed and queried on its own, and the
                            // lists are concatenated. distinct removes a photo that carries
                            // several of the listed tags, judged by ImportedFile equality.
                            // Example: "tag:a, b" queries "a" and "b".
                            val tags = tagPart.split(",").map { it.trim() }
                            tags.flatMap { tag ->
                                if (tag == "无标签") {
                                    getUntaggedPhotos(getApplication())
                                } else {
                                    getPhotosByTag(getApplication(), tag)
                                }
                            }.distinct()
                        } else {
                            getPhotosByTag(getApplication(), tagPart)
                        }
                    }
                    query.startsWith("time:") -> {
                        val yearMonth = query.removePrefix("time:")
                        DebugLogger.log("TagsViewModel", "时间搜索(time前缀): yearMonth=$yearMonth")
                        // The time: and year_month: prefixes behave the same: the remainder is
                        // passed unchanged to getPhotosByTime.
                        getPhotosByTime(getApplication(), yearMonth)
                    }
                    query.startsWith("year_month:") -> {
                        val yearMonth = query.removePrefix("year_month:")
                        DebugLogger.log("TagsViewModel", "时间搜索(year_month前缀): yearMonth=$yearMonth")
                        getPhotosByTime(getApplication(), yearMonth)
                    }
                    query.startsWith("year:") -> {
                        val yearStr = query.removePrefix("year:")
                        // find searches anywhere in the remainder for four digits directly
                        // followed by 年. A remainder without that pattern yields an empty list
                        // rather than an error.
                        val yearMatch = Regex("(\\d{4})年").find(yearStr)
                        val year = yearMatch?.groupValues?.get(1)?.toIntOrNull()
                        if (year != null) {
                            getPhotosByYear(getApplication(), year)
                        } else {
                            emptyList()
                        }
                    }
                    query.startsWith("day:") -> {
                        val dateStr = query.removePrefix("day:")
                        // This needs a year, month and day, each followed by its 年, 月 or 日 marker,
                        // with one or two digits for month and day. The numbers are passed on
                        // without a range check.
                        val dateMatch = Regex("(\\d{4})年(\\d{1,2})月(\\d{1,2})日").find(dateStr)
                        if (dateMatch != null) {
                            val year = dateMatch.groupValues[1].toInt()
                            val month = dateMatch.groupValues[2].toInt()
                            val day = dateMatch.groupValues[3].toInt()
                            getPhotosByYearMonthDay(getApplication(), year, month, day)
                        } else {
                            emptyList()
                        }
                    }
                    query.startsWith("month_day:") -> {
                        val monthDayStr = query.removePrefix("month_day:")
                        // month_day: carries no year, so getPhotosByMonthDay receives only month
                        // and day.
                        val monthDayMatch = Regex("(\\d{1,2})月(\\d{1,2})日").find(monthDayStr)
                        if (monthDayMatch != null) {
                            val month = monthDayMatch.groupValues[1].toInt()
                            val day = monthDayMatch.groupValues[2].toInt()
                            getPhotosByMonthDay(getApplication(), month, day)
                        } else {
                            emptyList()
                        }
                    }
                    else -> {
                        // 直接标签搜索（无前缀）
                        DebugLogger.log("TagsViewModel", "直接标签搜索: query=$query")
                        // Any query matching none of the prefixes lands here, including one with
                        // an unrecognised prefix such as "foo:x". It is handled exactly like the
                        // tag: branch, with the whole string treated as tag text.
                        if (query == "无标签") {
                            getUntaggedPhotos(getApplication())
                        } else if (query.contains(",")) {
                            val tags = query.split(",").map { it.trim() }
                            DebugLogger.log("TagsViewModel", "多标签搜索(无前缀): tags=$tags")
                            tags.flatMap { tag ->
                                if (tag == "无标签") {
                                    getUntaggedPhotos(getApplication())
                                } else {
                                    getPhotosByTag(getApplication(), tag)
                                }
                            }.distinct()
                        } else {
                            getPhotosByTag(getApplication(), query)
                        }
                    }
                }

            // Sorting here gives every branch newest-first order, including the concatenated
            // multi-tag lists.
            val sortedPhotos = photos.sortedByDescending { it.takenTime }
            _uiState.update {
                it.copy(
                    searchResults = sortedPhotos,
                    isLoading = false,
                )
            }

            DebugLogger.log(
                "TagsViewModel",
                "搜索完成，找到 ${sortedPhotos.size} 张照片",
            )
        } catch (e: Exception) {
            DebugLogger.log("TagsViewModel", "搜索失败: ${e.message}")
            // The previous searchResults stay in state even though dataMode and searchQuery
            // already describe the failed search.
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    fun toggleDisplayMode() {
        _uiState.update {
            // update applies the flip atomically on the current value, so two quick calls return
            // to the starting mode. This runs synchronously, with no coroutine.
            it.copy(displayMode = if (it.displayMode == DisplayMode.GRID) DisplayMode.LIST else DisplayMode.GRID)
        }
    }

    private fun loadAllYears() {
        viewModelScope.launch {
            try {
                // On failure allYears keeps its previous value and isLoading is not touched.
                val years = fileDao.getAllYears()
                _uiState.update { it.copy(allYears = years) }
                DebugLogger.log("TagsViewModel", "年标签加载完成，数量=${years.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "年标签加载失败: ${e.message}")
            }
        }
    }

    /**
     * Each call launches a fresh job that overwrites allYearMonthTags. This lets the list be
     * reloaded after tags change, not only from init.
     */
    internal fun loadAllYearMonthTags() {
        viewModelScope.launch {
            try {
                val tags = getYearMonthTags(getApplication())
                _uiState.update { it.copy(allYearMonthTags = tags) }
                DebugLogger.log("TagsViewModel", "年月标签加载完成，数量=${tags.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "年月标签加载失败: ${e.message}")
            }
        }
    }

    /**
     * This uses the same DAO query as loadTagGroupedPhotos but stores the full list, including
     * tags with no photos, for the picker.
     */
    internal fun loadAllTagsForPicker() {
        viewModelScope.launch {
            try {
                val allTags = tagDao.getAllTagsWithCount()
                _uiState.update { it.copy(allTagsForPicker = allTags) }
                DebugLogger.log("TagsViewModel", "弹窗标签加载完成，数量=${allTags.size}")
            } catch (e: Exception) {
                DebugLogger.log("TagsViewModel", "弹窗标签加载失败: ${e.message}")
            }
        }
    }

    /**
     * The file's tag ids are re-read for every name, so a name repeated in tagNames is linked
     * once, and its use count rises once, only for new links. If an exception is thrown partway,
     * links inserted earlier are not removed here, and the method returns false without rebuilding
     * the tags string.
     */
    suspend fun addTagsToFile(fileHash: String, tagNames: List<String>): Boolean {
        DebugLogger.log("TagsViewModel", "========== addTagsToFile 被调用 ==========")
        DebugLogger.log("TagsViewModel", "fileHash: $fileHash, tagNames: $tagNames")
        return try {
            for (tagName in tagNames) {
                val tag = tagRepository.getOrCreateTag(tagName, "#FFB300", false)
                DebugLogger.log("TagsViewModel", "获取/创建标签: name=${tag.name}, id=${tag.id}")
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
                } else {
                    DebugLogger.log("TagsViewModel", "关联已存在，跳过")
                }
            }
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
     * All tags are loaded, filtered to the ids linked to this file, and joined with commas in the
     * order getAllTagsSuspend returns them. An empty result is stored as null. A hash with no file
     * row is skipped. Exceptions are swallowed here, so callers still return true when only this
     * rebuild fails.
     */
    private suspend fun updateFileTagsString(fileHash: String) {
        try {
            val allTags = tagDao.getAllTagsSuspend()
            val fileTagIds = fileTagDao.getTagIdsForFile(fileHash)
            val fileTags = allTags.filter { it.id in fileTagIds }.map { it.name }
            val newTagsStr = fileTags.joinToString(",")
            val file = fileDao.getByHash(fileHash)
            if (file != null) {
                fileDao.update(file.copy(tags = if (newTagsStr.isEmpty()) null else newTagsStr))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The outer loop runs over tag names, so getOrCreateTag is called once per name rather than
     * once per file. With 2 names and 3 files there are up to 6 link inserts. The tags string is
     * then rebuilt once for each of the 3 files after all links exist.
     */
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
        // This is a direct suspend pass-through to the DAO; the result is returned to the caller
        // and not stored in uiState.
        return tagDao.getAllTagsWithCount()
    }
}
