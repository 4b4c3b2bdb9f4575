/*
 * Renders a photo's metadata block: a header row with the capture date, the file size and an
 * optional edit-time icon, and below it the photo's tags. The card keeps no state of its own and
 * hands its optional callbacks down to DateDisplay and PhotoTagsDisplay. A null onTagClick is
 * replaced with a no-op lambda before it reaches PhotoTagsDisplay, while the other tag callbacks
 * are passed through as nullable. onTimeClick is wired to both the header date and the tag list.
 */
package com.galranix.app.ui.photos.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.DateDisplay
import com.galranix.app.ui.common.DateFormatter
import com.galranix.app.ui.common.DisplayMode
import com.galranix.app.ui.common.FileSizeFormatter
import com.galranix.app.ui.common.PhotoTagsDisplay
import com.galranix.app.ui.common.TagType

/**
 * 照片信息卡片组件。
 * 显示照片拍摄时间和文件大小，以及用户标签。
 * 支持多种标签显示模式和编辑模式。
 *
 * @param file 要显示信息的照片
 * @param tagsDisplayMode 标签显示模式（多行/单行）
 * @param isEditMode 是否处于编辑模式，显示删除按钮
 * @param onTagClick 点击标签时的回调
 * @param onTimeClick 点击拍摄时间时的回调
 * @param onTagRemoved 点击删除按钮时的回调
 * @param onTagLongPress 长按标签时的回调
 * @param onTimeEdit 点击"修改时间"图标时的回调；为空时不显示该图标
 * @param modifier 外层布局的修饰符
 */
@Composable
fun PhotoInfoCard(
    file: ImportedFile,
    tagsDisplayMode: DisplayMode = DisplayMode.MULTI_LINE,
    isEditMode: Boolean = false,
    onTagClick: ((String, TagType) -> Unit)? = null,
    onTimeClick: ((String) -> Unit)? = null,
    onTagRemoved: ((String) -> Unit)? = null,
    onTagLongPress: ((String, TagType) -> Unit)? = null,
    onTimeEdit: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth with wrapContentHeight lets the card span the parent's width while its height
    // follows the two stacked children.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // 时间行（添加底部间距）
        Row(
            modifier = Modifier.padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // With onTimeClick set, the date becomes clickable and the callback receives
            // DateFormatter.getTimeTag(file.takenTime) rather than the raw timestamp; with it
            // null, onClick stays null.
            DateDisplay(
                timestamp = file.takenTime,
                format = DateFormatter.DateFormat.YEAR_MONTH_DAY,
                onClick = onTimeClick?.let { callback ->
                    { callback(DateFormatter.getTimeTag(file.takenTime)) }
                },
                fontSize = 13.sp
            )

            // The size is drawn at 13 sp without an icon, matching the date's 13 sp font so the
            // bottom-aligned row reads as one line.
            FileSizeFormatter(
                size = file.size,
                showIcon = false,
                textStyle = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 13.sp
                )
            )

            // Callers hide the edit icon by passing a null onTimeEdit.
            if (onTimeEdit != null) {
                // Sizing the button to 18 dp, the same as its icon, keeps it from making the
                // header row taller than the text.
                IconButton(onClick = onTimeEdit, modifier = Modifier.size(18.dp)) {
                    Icon(Icons.Default.Edit, modifier = Modifier.size(18.dp), tint =
                        MaterialTheme.colorScheme.primary, contentDescription = "修改时间")
                }
            }
        }

        // 用户标签（可编辑）
        PhotoTagsDisplay(
            file = file,
            displayMode = tagsDisplayMode,
            isEditMode = isEditMode,
            onTagClick = onTagClick ?: { _, _ -> },
            onTimeClick = onTimeClick,
            onTagRemoved = onTagRemoved,
            onTagLongPress = onTagLongPress,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
        )

    }
}
