package com.galranix.app.ui.tags.viewmodel

/**
 * 数据源模式
 */
enum class DataMode {
    /**
     * Chosen independently of DisplayMode; TagsUiState starts in ALL_PHOTOS.
     */
    ALL_PHOTOS,     // 所有照片
    TAG_GROUP,      // 按标签分组
    TIME_GROUP,     // 按时间分组
    SEARCH          // 搜索模式
}
