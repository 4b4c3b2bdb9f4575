package com.galranix.app.ui.photos.component

import androidx.compose.ui.graphics.Color

/**
 * 标签芯片默认常量。
 */
object TagChipDefaults {
    /**
     * 时间标签芯片的边框颜色。
     */
    val timeBorderColor = Color(0xFFE5E5E5)

    /**
     * 时间标签芯片的文本颜色。
     */
    val timeTextColor = Color(0xFF4338CA)

    /**
     * 时间标签芯片的背景颜色。
     */
    val timeBackgroundColor = Color(0xFFE0E7FF)
}
