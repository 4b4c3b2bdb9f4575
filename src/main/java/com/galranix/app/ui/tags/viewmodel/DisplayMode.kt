package com.galranix.app.ui.tags.viewmodel

/**
 * 展示模式
 */
enum class DisplayMode {
    /**
     * Default in TagsUiState; set independently of the data mode.
     */
    GRID,           // 网格视图
    LIST            // 列表视图
}
