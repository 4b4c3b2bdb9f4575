/*
 * Two enum values, one per search mode the sheet can show.
 */
package com.galranix.app.ui.tags.component

/**
 * 检索底部抽屉的标签页
 */
enum class SearchTab {
    TAG,   // 按标签检索
    TIME   // 按时间检索
}
