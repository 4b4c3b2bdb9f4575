/*
 * Turns a file's comma-separated tags string into tag chips, shows them through TagFlowRow, and
 * routes chip events back to the caller's callbacks. Tags are trimmed and blanks are dropped. Each
 * tag is then classed as a time tag or a normal tag, with time tags sorted last. A file with no
 * usable tags shows one placeholder chip instead. Clicks on time tags go to onTimeClick when it is
 * given, and otherwise to onTagClick. Removal is wired only in edit mode and acts on normal tags
 * alone.
 */
package com.galranix.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.galranix.app.data.entity.ImportedFile

/**
 * 图片标签展示组件
 */
@Composable
fun PhotoTagsDisplay(
    file: ImportedFile,
    displayMode: DisplayMode = DisplayMode.MULTI_LINE,
    isEditMode: Boolean = false,
    onTagClick: (tagName: String, tagType: TagType) -> Unit,
    onTimeClick: ((time: String) -> Unit)? = null,
    onTagRemoved: ((tagName: String) -> Unit)? = null,
    onTagLongPress: ((tagName: String, tagType: TagType) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // 解析文件标签
    val tags = file.tags?.split(",")
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?: emptyList()

    // 构建标签列表
    val tagItems = buildTagItems(tags)
    // A null tags string, an empty one, or one holding only commas and spaces all end here, giving
    // the single untagged placeholder chip.
    val displayTags = tagItems.ifEmpty {
        listOf(TagItem("untagged", "无标签", TagType.UNTAGGED))
    }

    // 处理标签点击
    val handleTagClick: (TagItem) -> Unit = remember(onTagClick, onTimeClick) {
        { tag ->
            when (tag.type) {
                TagType.UNTAGGED -> onTagClick("", TagType.UNTAGGED)
                // If onTimeClick is non-null, its call returns Unit, so the fallback to onTagClick
                // runs only when onTimeClick is null.
                TagType.TIME -> onTimeClick?.invoke(tag.name) ?: onTagClick(tag.name, TagType.TIME)
                else -> onTagClick(tag.name, TagType.NORMAL)
            }
        }
    }

    // 处理标签移除
    val handleTagRemove: ((TagItem) -> Unit)? = if (isEditMode && onTagRemoved != null) {
        // Outside edit mode, or without onTagRemoved, the handler is null, so TagFlowRow gets no
        // delete action at all.
        remember(onTagRemoved) {
            { tag -> if (tag.type == TagType.NORMAL) onTagRemoved(tag.name) }
        }
    } else null

    // 处理长按
    val handleTagLongPress: (TagItem) -> Unit = remember(onTagLongPress) {
        { tag ->
            onTagLongPress?.invoke(tag.name, tag.type)
        }
    }

    // 使用TagFlowRow组件展示标签
    TagFlowRow(
        tags = displayTags,
        isEditMode = isEditMode,
        displayMode = displayMode,
        onTagClick = handleTagClick,
        onTagDelete = handleTagRemove,
        onTagLongPress = handleTagLongPress,
        modifier = modifier
    )
}

private fun buildTagItems(tags: List<String>): List<TagItem> {
    // The tag must match the whole pattern: a year with 年, optionally a month with 月, and
    // optionally a day with an optional trailing 日.
    val timePattern = Regex("""(\d{4})年(\d{1,2})月(\d{1,2})日?|\d{4}年\d{1,2}月|\d{4}年""")
    // The sort orders false before true and is stable, so time tags move to the end while each
    // group keeps its input order.
    return tags.map { tag ->
        val isTime = tag.matches(timePattern)
        TagItem(
            id = tag,
            name = tag,
            type = if (isTime) TagType.TIME else TagType.NORMAL
        )
    }.sortedWith(
        compareBy(
            // 时间标签排在后面
            { it.type == TagType.TIME },
        )
    )
}
