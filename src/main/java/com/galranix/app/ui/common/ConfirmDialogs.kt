/*
 * Two confirmation dialogs that only render text and forward button taps; neither closes itself,
 * so callers hide them from onConfirm and onDismiss.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 删除前确认，如"确定删除 3 张照片？"
 */
@Composable
fun DeleteConfirmDialog(
    count: Int,
    itemName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // itemName is joined directly into title and message: count 3 with 照片 reads 确定删除 3 张照片？, and
    // the measure word 张 is fixed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除$itemName") },
        text = { Text("确定删除 $count 张$itemName？删除后不可恢复。") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("删除", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * 下载前确认：文件数、总大小、保存位置，空间不足时不能确认
 */
@Composable
fun DownloadConfirmDialog(
    fileCount: Int,
    totalSize: Long,
    downloadDir: String,
    spaceEnough: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // spaceEnough only disables the download button and adds a warning line; cancel always stays
    // available.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("下载到手机") },
        text = {
            Column {
                Text("共 $fileCount 个文件，${formatFileSize(totalSize)}")
                Text("保存到：$downloadDir")
                if (!spaceEnough) Text("存储空间不足", color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = spaceEnough) { Text("下载") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
