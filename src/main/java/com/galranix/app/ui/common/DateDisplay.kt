/*
 * Single-line date text produced by DateFormatter, defaulting to YEAR_MONTH_DAY; the caller's
 * modifier goes on the text itself, with the click added on top when onClick is given.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * 日期显示组件
 * @param timestamp 时间戳
 * @param format 日期格式
 * @param onClick 点击回调
 * @param fontSize 字体大小
 * @param modifier 修饰符
 */
@Composable
fun DateDisplay(
    timestamp: Long,
    format: DateFormatter.DateFormat = DateFormatter.DateFormat.YEAR_MONTH_DAY,
    onClick: (() -> Unit)? = null,
    fontSize: androidx.compose.ui.unit.TextUnit = 13.sp,
    modifier: Modifier = Modifier
) {
    // Formatting runs on each recomposition from timestamp and format alone; nothing is remembered
    // between passes.
    val dateText = DateFormatter.format(timestamp, format)
    // Click handling is added only when onClick is set, so plain dates get no ripple or click
    // semantics.
    val textModifier = if (onClick != null) {
        modifier.clickable { onClick() }
    } else {
        modifier
    }

    // The theme's primary color marks the date as clickable; otherwise a fixed near-black is used,
    // which does not follow the theme.
    val color =
        if (onClick != null) MaterialTheme.colorScheme.primary else androidx.compose.ui.graphics.Color(
            0xFF1D1D1F
        )

    // Always one line; longer text is cut with an ellipsis.
    androidx.compose.material3.Text(
        text = dateText,
        modifier = textModifier,
        color = color,
        fontSize = fontSize,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
