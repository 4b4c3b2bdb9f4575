/*
 * Shows a list of TagItem entries as TagChip elements, either in one horizontally scrolling row or
 * wrapped over several lines. TagFlowRow picks the layout from displayMode, and the multi-line
 * case is handed to MultiLineTagRow. Both paths build each chip the same way and pass the tag to
 * the click, delete and long-press callbacks. A delete action is only given when edit mode is on
 * and a delete callback exists.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tag 流式布局组件
 * 自动将超出宽度的 Tag 换到下一行
 * 支持单行横向滚动模式
 */
@Composable
fun TagFlowRow(
    tags: List<TagItem>,
    isEditMode: Boolean = false,
    displayMode: DisplayMode = DisplayMode.MULTI_LINE,
    onTagClick: (TagItem) -> Unit,
    onTagDelete: ((TagItem) -> Unit)? = null,
    onTagLongPress: ((TagItem) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes to whichever layout is chosen, and both layouts add fillMaxWidth
    // to it.
    when (displayMode) {
        // LazyRow composes only the chips in view and scrolls sideways, so long lists never wrap;
        // chips here are 8dp apart, not 4dp as in the multi-line layout.
        DisplayMode.SINGLE_LINE -> {
            // 单行横向滚动模式
            LazyRow(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The long-press lambda is always non-null, so with no onTagLongPress the chip
                // still gets a handler that does nothing.
                items(tags) { tag ->
                    TagChip(
                        text = tag.name,
                        tagType = tag.type,
                        isEditMode = isEditMode,
                        onClick = { onTagClick(tag) },
                        onDelete = if (isEditMode && onTagDelete != null) {
                            { onTagDelete(tag) }
                        } else null,
                        onLongPress = { onTagLongPress?.invoke(tag) }
                    )
                }
            }
        }

        DisplayMode.MULTI_LINE -> {
            // 多行流式布局模式
            MultiLineTagRow(
                tags = tags,
                isEditMode = isEditMode,
                onTagClick = onTagClick,
                onTagDelete = onTagDelete,
                onTagLongPress = onTagLongPress,
                modifier = modifier
            )
        }
    }
}

/**
 * 多行流式布局实现
 */
@Composable
private fun MultiLineTagRow(
    tags: List<TagItem>,
    isEditMode: Boolean,
    onTagClick: (TagItem) -> Unit,
    onTagDelete: ((TagItem) -> Unit)?,
    onTagLongPress: ((TagItem) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The caller's modifier sizes this Column, while FlowRow starts from a fresh Modifier that
    // fills the Column's width.
    Column(modifier = modifier.fillMaxWidth()) {
        // FlowRow needs an opt-in to ExperimentalLayoutApi here.
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Every chip is composed at once, and FlowRow starts a new line when the next chip
            // does not fit, with 4dp gaps between chips and between lines.
            tags.forEach { tag ->
                TagChip(
                    text = tag.name,
                    tagType = tag.type,
                    isEditMode = isEditMode,
                    onClick = { onTagClick(tag) },
                    onDelete = if (isEditMode && onTagDelete != null) {
                        { onTagDelete(tag) }
                    } else null,
                    onLongPress = { onTagLongPress?.invoke(tag) }
                )
            }
        }
    }
}
