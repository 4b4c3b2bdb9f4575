package com.galranix.app.ui.tags.viewmodel

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.model.TagWithCount
import com.galranix.app.data.model.TagWithPhotos
import com.galranix.app.data.model.TimeSectionWithPhotos

/**
 * UI 状态
 * 核心：DataMode（数据源）+ DisplayMode（展示方式）
 */
data class TagsUiState(
    val dataMode: DataMode = DataMode.ALL_PHOTOS,
    val displayMode: DisplayMode = DisplayMode.GRID,

    // === 所有照片 ===
    val allPhotos: List<ImportedFile> = emptyList(),

    // === 按标签分组 ===
    val tagGroupedPhotos: List<TagWithPhotos> = emptyList(),

    // === 按时间分组 ===
    val timeGroupedPhotos: List<TimeSectionWithPhotos> = emptyList(),

    // === 搜索模式 ===
    val searchResults: List<ImportedFile> = emptyList(),
    val searchQuery: String = "",

    // === 通用 ===
    val isLoading: Boolean = false,
    val allTagsForPicker: List<TagWithCount> = emptyList(),

    // === 可用筛选标签 ===
    val allYears: List<Int> = emptyList(),
    val allYearMonthTags: List<String> = emptyList()
)
