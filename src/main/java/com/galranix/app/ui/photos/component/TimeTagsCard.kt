/*
 * Turns one capture timestamp into four date labels and lays them out as chips that wrap onto new
 * lines. TimeTagsCard asks DateFormatter for the four strings, and TimeTagChip draws each one with
 * the TagChipDefaults time colors. A tap on a chip passes that chip's exact text up to the caller.
 */
package com.galranix.app.ui.photos.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.ui.common.DateFormatter

/**
 * 时间标签条：由拍摄时间生成"2024年"、"2024年12月"、"2024年12月17日"、"12月17日"四个时间标签。
 * 点击标签时把标签文字交给 onTimeClick。
 *
 * @param takenTime 拍摄时间，0 表示未获取到，此时不显示
 * @param onTimeClick 点击时间标签时的回调
 * @param modifier 外层布局的修饰符
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TimeTagsCard(
    takenTime: Long,
    onTimeClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Negative values are treated like 0, so any timestamp at or below zero draws nothing at all,
    // not even an empty row.
    if (takenTime <= 0) return

    // All four labels come from the same takenTime. The list order is the on-screen order, and
    // each string is exactly what onTimeClick later receives.
    val timeTags = listOf(
        DateFormatter.getYearTag(takenTime),
        DateFormatter.getYearMonthTag(takenTime),
        DateFormatter.getYearMonthDayTag(takenTime),
        DateFormatter.getMonthDayTag(takenTime)
    )

    // FlowRow moves chips onto a new line when the width runs out. The gap between chips is 6dp
    // both across and down.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // When onTimeClick is null, the chips still show a click ripple, but the lambda does
        // nothing.
        timeTags.forEach { tag ->
            TimeTagChip(text = tag, onClick = { onTimeClick?.invoke(tag) })
        }
    }
}

/**
 * 时间标签芯片，颜色取自 TagChipDefaults。
 */
@Composable
fun TimeTagChip(
    text: String,
    onClick: () -> Unit
) {
    // The clickable modifier sits on the Surface, so the whole chip responds to taps, including
    // the text padding.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(6.dp),
        color = TagChipDefaults.timeBackgroundColor,
        border = BorderStroke(0.5.dp, TagChipDefaults.timeBorderColor)
    ) {
        // The 8dp by 2dp padding around the text is what sets the chip's size.
        Text(
            text = text,
            color = TagChipDefaults.timeTextColor,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}
