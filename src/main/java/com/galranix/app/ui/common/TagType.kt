package com.galranix.app.ui.common

/**
 * 标签种类：普通标签、"无标签"占位、时间标签（如 2024年12月）
 */
enum class TagType { NORMAL, UNTAGGED, TIME }

/**
 * 标签行的布局：单行横向滚动，或多行换行
 */
enum class DisplayMode { SINGLE_LINE, MULTI_LINE }

/**
 * U 盘授权后要做的操作，决定按钮文字
 */
enum class UsbOperationType { SCAN, BACKUP, RESTORE }
