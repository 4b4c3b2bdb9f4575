/*
 * Modal reminder offering three choices, each wired straight to a caller callback. The empty
 * onDismissRequest keeps outside taps and back from closing it, so the caller must hide it in
 * every callback.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 备份提醒弹窗
 *
 * 没有单独的关闭回调：三个选项都会关闭弹窗，点外部不关闭。
 *
 * @param onBackupNow 立即备份（同步到云端）
 * @param onOpenBackupPage 打开备份页面
 * @param onNeverRemind 不再提醒
 */
@Composable
fun BackupReminderDialog(
    onBackupNow: () -> Unit,
    onOpenBackupPage: () -> Unit,
    onNeverRemind: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("备份提醒") },
        text = { Text("您的照片和标签还没有备份，建议现在备份，以免数据丢失。") },
        confirmButton = {
            TextButton(onClick = onBackupNow) { Text("立即备份") }
        },
        dismissButton = {
            Row {
                // Both secondary actions share the dismiss slot inside one Row.
                TextButton(onClick = onNeverRemind) { Text("不再提醒") }
                TextButton(onClick = onOpenBackupPage) { Text("备份页面") }
            }
        }
    )
}
