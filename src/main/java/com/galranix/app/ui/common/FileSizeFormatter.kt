/*
 * Turns byte counts into readable strings using 1024-based steps, and shows one in a compact row.
 * The composable calls formatFileSize and renders the result as a single line, optionally after a
 * storage icon. formatStorageSpace lets the caller set the number of decimals, and the detailed
 * variant adds the raw byte count. The Long extensions just forward to these functions.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * 文件大小格式化器组件
 * 用于将字节大小转换为易读的单位（KB、MB、GB等）
 */
@Composable
fun FileSizeFormatter(
    size: Long,
    showIcon: Boolean = false,
    modifier: Modifier = Modifier,
    textStyle: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.bodySmall
) {
    val formattedSize = formatFileSize(size)
    
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showIcon) {
            Icon(
                imageVector = Icons.Default.Storage,
                contentDescription = null,
                modifier = Modifier.width(14.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        
        // Only the font size is taken from textStyle; its weight and other attributes are not
        // passed to Text.
        Text(
            text = formattedSize,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = textStyle.fontSize,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * 格式化文件大小为易读的单位
 * @param size 文件大小（字节）
 * @return 格式化后的字符串，如 "1.5 MB"
 */
fun formatFileSize(size: Long): String {
    return when {
        // Negative sizes also land here and print unchanged, for example -5 gives "-5 B".
        size < 1024 -> "$size B"
        // The thresholds are Int products, and 1024*1024*1024 = 1073741824 still fits in an Int.
        size < 1024 * 1024 -> {
            val kb = size / 1024.0
            // String.format uses the default locale, so the decimal separator can vary; 1536 gives
            // "1.5 KB" where a point is used.
            String.format("%.1f KB", kb)
        }
        size < 1024 * 1024 * 1024 -> {
            val mb = size / (1024.0 * 1024)
            String.format("%.1f MB", mb)
        }
        else -> {
            val gb = size / (1024.0 * 1024 * 1024)
            // There is no unit above GB, so 2 TiB prints as "2048.00 GB".
            String.format("%.2f GB", gb)
        }
    }
}

/**
 * 格式化存储空间为易读的单位，用于存储管理界面
 * @param size 文件大小（字节）
 * @param precision 显示的小数位数
 * @return 格式化后的字符串
 */
fun formatStorageSpace(size: Long, precision: Int = 2): String {
    val kb = 1024L
    val mb = kb * 1024
    val gb = mb * 1024
    
    return when {
        size < kb -> "$size B"
        // The precision is inserted into the pattern; 1572864 with precision 2 gives "1.50 MB".
        size < mb -> "%.${precision}f KB".format(size / kb.toDouble())
        size < gb -> "%.${precision}f MB".format(size / mb.toDouble())
        else -> "%.${precision}f GB".format(size / gb.toDouble())
    }
}

/**
 * 格式化存储空间为易读的单位，带详细单位说明
 * @param size 文件大小（字节）
 * @return 格式化后的字符串，如 "1.50 MB (1572864 B)"
 */
fun formatStorageSpaceDetailed(size: Long): String {
    // Below 1024 the formatted text already is the byte count, so it is not repeated.
    return if (size >= 1024) {
        val formatted = formatStorageSpace(size)
        "$formatted ($size B)"
    } else {
        "$size B"
    }
}

/**
 * 格式化文件大小扩展函数，用于Long类型
 */
fun Long.toFileSize(): String = formatFileSize(this)

/**
 * 格式化存储空间扩展函数，用于Long类型
 */
fun Long.toStorageSpace(precision: Int = 2): String = formatStorageSpace(this, precision)
