/*
 * Draws one square quick-entry tile whose look depends on whether the entry's name is blank. A
 * configured entry shows a keyword-chosen icon, its name and a preview of its comma-separated
 * pending tags. Everything in a configured tile is tinted with the entry's stored color. An
 * unconfigured entry shows a neutral add placeholder. Taps always go to onClick, while long
 * presses are wired up only for entries that are not default.
 */
package com.galranix.app.ui.home.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.data.entity.QuickEntryEntity

/**
 * 快捷入口卡片
 *
 * @param entry 快捷入口数据
 * @param onClick 点击回调
 * @param onLongClick 长按回调（默认入口不响应长按）
 * @param modifier 修饰符
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun QuickEntryCard(
    entry: QuickEntryEntity,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // A name made only of whitespace counts as unconfigured, so that entry shows the add
    // placeholder even if it has a color or tags.
    val isConfigured = entry.name.isNotBlank()

    // 解析待选标签
    val pendingTagList: List<String> = entry.pendingTags.split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // The icon and color are worked out for every entry, including unconfigured ones where neither
    // is shown.
    val icon = getIconForName(entry.name)
    // android.graphics.Color.parseColor expects a string such as "#RRGGBB" or "#AARRGGBB" and
    // throws IllegalArgumentException otherwise, so every entry, configured or not, needs a
    // parseable color here.
    val cardColor = Color(android.graphics.Color.parseColor(entry.color))

    // When onLongClick is null, combinedClickable installs no long-press handler, so a default
    // entry ignores long presses rather than calling an empty lambda.
    Card(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(
                onClick = onClick,
                onLongClick = if (!entry.isDefault) onLongClick else null
            ),
        shape = RoundedCornerShape(12.dp),
        colors = if (isConfigured) {
            // The fill is the entry color at 15% alpha while the border uses the full color,
            // giving a lightly tinted tile framed in the same hue.
            CardDefaults.cardColors(
                containerColor = cardColor.copy(alpha = 0.15f)
            )
        } else {
            CardDefaults.cardColors(
                containerColor = Color.Transparent
            )
        },
        border = if (isConfigured) {
            BorderStroke(1.dp, cardColor)
        } else {
            // The placeholder takes its border from the theme outline at half alpha, so it follows
            // light and dark schemes instead of any stored color.
            BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            if (isConfigured) {
                // 已配置：显示图标、名称和待选标签
                Icon(
                    imageVector = icon,
                    contentDescription = entry.name,
                    modifier = Modifier.size(36.dp),
                    tint = cardColor
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The name is kept to one ellipsized line so that a long name cannot push the tag
                // row out of the fixed square.
                Text(
                    text = entry.name,
                    color = cardColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Spacer(modifier = Modifier.height(4.dp))
                // 显示待选标签预览
                if (pendingTagList.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    ) {
                        // 最多显示2个标签，超出部分显示剩余数量
                        val displayTags = pendingTagList.take(2)
                        // Each chip uses the same color at 10% alpha as its background, one step
                        // lighter than the card fill.
                        displayTags.forEach { tag ->
                            Text(
                                text = tag,
                                color = cardColor,
                                fontSize = 9.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                modifier = Modifier
                                    .background(
                                        color = cardColor.copy(alpha = 0.1f),
                                        shape = RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                        // Only the count of hidden tags is shown, and it is taken after blank
                        // pieces are dropped. For example, "a, b,,c," parses to [a, b, c], which
                        // shows chips a and b plus "+1".
                        if (pendingTagList.size > 2) {
                            Text(
                                text = "+${pendingTagList.size - 2}",
                                color = cardColor,
                                fontSize = 9.sp
                            )
                        }
                    }
                } else {
                    // This is reached when pendingTags holds no non-blank piece, for example "" or
                    // " , ".
                    Text(
                        text = "无标签",
                        color = cardColor.copy(alpha = 0.6f),
                        fontSize = 10.sp
                    )
                }
            } else {
                // 未配置：显示添加图标
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "添加快捷入口",
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.outline
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "点击编辑",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * 根据名称获取对应的图标
 */
private fun getIconForName(name: String): ImageVector {
    // The branches are checked in order and the first substring match wins. For example, "拍视频"
    // contains 拍 and gets the camera icon, not the video one. Any name matching no keyword gets
    // the folder icon.
    return when {
        name.contains("拍") || name.contains("相机") -> Icons.Default.CameraAlt
        name.contains("视频") || name.contains("录像") -> Icons.Default.VideoLibrary
        name.contains("工作") || name.contains("办公") -> Icons.Default.Work
        name.contains("文件") || name.contains("文档") -> Icons.Default.Description
        else -> Icons.Default.Folder
    }
}
