/*
 * Bottom bar for multi-select: it renders nothing when the count is zero or less, otherwise six
 * evenly spaced icon-and-label buttons that each call their own callback. The count is never
 * displayed; it only decides whether the bar appears.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 多选时的底部操作栏；未选中任何照片时不显示
 */
@Composable
fun BatchActionBar(
    selectedCount: Int,
    onDownload: () -> Unit,
    onCreatePoster: () -> Unit,
    onAddTags: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit
) {
    // The early return emits no bar at all, so callers can place this unconditionally.
    if (selectedCount <= 0) return
    BottomAppBar {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This call order is the on-screen order from left to right, which differs from the
            // parameter order.
            BatchAction(Icons.Default.Download, "下载", onDownload)
            BatchAction(Icons.Default.Share, "分享", onShare)
            BatchAction(Icons.Default.AutoAwesome, "海报", onCreatePoster)
            BatchAction(Icons.Default.Add, "标签", onAddTags)
            BatchAction(Icons.Default.Delete, "删除", onDelete)
            BatchAction(Icons.Default.Close, "取消", onCancel)
        }
    }
}

/**
 * The icon has no content description because the label below it already names the action.
 */
@Composable
private fun BatchAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, modifier = Modifier.padding(bottom = 2.dp))
            Text(label, fontSize = 12.sp)
        }
    }
}
