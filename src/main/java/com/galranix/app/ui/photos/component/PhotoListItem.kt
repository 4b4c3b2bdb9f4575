/*
 * Renders one row of a photo list as a clickable card, with a 64dp thumbnail on the left and an
 * info card filling the rest of the width. The caller owns the selection state. This composable
 * only reads isSelectionMode and isSelected and reports taps through callbacks. A tap goes to
 * onSelect in selection mode and to onClick otherwise, and a long press always goes to
 * onLongClick. Tag and time taps are passed on unchanged to PhotoInfoCard, which shows tags on a
 * single line.
 */
package com.galranix.app.ui.photos.component

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.DisplayMode
import com.galranix.app.ui.common.TagType
import java.io.File

/**
 * 照片列表项组件
 *
 * 包含：
 * - 缩略图展示
 * - 视频播放图标
 * - 选择模式下的复选框
 * - 照片信息
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoListItem(
    file: ImportedFile,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    selectedTags: List<String> = emptyList(),
    onSelect: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onTagClick: ((String, TagType) -> Unit)? = null,
    onTimeClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Any MIME type beginning with "video", such as "video/mp4", counts as a video. The check is
    // case-sensitive.
    val isVideo = file.mimeType.startsWith("video")

    // 视频优先使用缩略图，否则使用原文件
    val imageUri = if (isVideo && !file.thumbnailPath.isNullOrEmpty()) {
        // This branch runs only when thumbnailPath is neither null nor empty, so File receives a
        // real path.
        File(file.thumbnailPath).let { Uri.fromFile(it) }
    } else {
        // Images, and videos without a thumbnail, load from file.path. For such a video, the image
        // loader is handed the video file itself.
        Uri.fromFile(File(file.path))
    }

    // When selected, the background turns light blue and the border goes from 0.5dp grey to 1dp
    // blue. The whole card is the click target.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 90.dp)
            .clip(RoundedCornerShape(12.dp))
            .shadow(2.dp, shape = RoundedCornerShape(12.dp))
            .combinedClickable(
                onClick = {
                    Log.d("PhotoListItem", "点击: isSelectionMode=$isSelectionMode")
                    if (isSelectionMode) {
                        Log.d("PhotoListItem", "调用 onSelect")
                        // In selection mode, a tap anywhere on the card toggles selection just as
                        // the checkbox does.
                        onSelect()
                    } else {
                        Log.d("PhotoListItem", "调用 onClick")
                        // Outside selection mode, the tap is handed to the caller's onClick.
                        onClick()
                    }
                },
                onLongClick = {
                    Log.d("PhotoListItem", "长按触发")
                    onLongClick()
                }
            ),
        color = if (isSelected) Color(0xFFE8F0FE) else Color(0xFFFFFFFF),
        border = BorderStroke(
            width = if (isSelected) 1.dp else 0.5.dp,
            color = if (isSelected) Color(0xFF007AFF) else Color(0xFFE5E5EA)
        )
    ) {
        // Top alignment keeps the thumbnail pinned at the top when the info card grows taller than
        // 64dp. The surface is also at least 90dp high because of heightIn.
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // 缩略图 + 复选框
            Box(
                modifier = Modifier.size(64.dp)
            ) {
                // 缩略图（固定 64dp）
                Image(
                    painter = rememberAsyncImagePainter(imageUri),
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )

                // 视频播放图标
                if (isVideo) {
                    // This overlay fills the same 64dp box as the thumbnail, and it is declared
                    // after the Image so the play icon paints centred on top of it.
                    Box(
                        modifier = Modifier.matchParentSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "视频",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White.copy(alpha = 0.8f)
                        )
                    }
                }

                // 复选框
                if (isSelectionMode) {
                    // Declared last so it draws above the thumbnail and the play icon. The
                    // negative offset pulls it 4dp past the top-left corner. The new checked value
                    // is ignored and onSelect is called, so the caller decides the resulting
                    // state.
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = { onSelect() },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .offset(x = (-4).dp, y = (-4).dp)
                    )
                }
            }

            // After the fixed 64dp box and this 16dp gap, PhotoInfoCard takes all remaining row
            // width through weight(1f).
            Spacer(modifier = Modifier.width(16.dp))

            // 照片信息卡片
            PhotoInfoCard(
                file = file,
                tagsDisplayMode = DisplayMode.SINGLE_LINE,
                onTagClick = onTagClick,
                onTimeClick = onTimeClick,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
