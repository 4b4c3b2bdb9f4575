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
 * 恢复提醒弹窗
 *
 * 没有单独的关闭回调：三个选项都会关闭弹窗，点外部不关闭。
 *
 * @param onRestoreNow 立即从云端恢复
 * @param onOpenRestorePage 打开恢复页面
 * @param onNeverRemind 不再提醒
 */
@Composable
fun RestoreReminderDialog(
    onRestoreNow: () -> Unit,
    onOpenRestorePage: () -> Unit,
    onNeverRemind: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("恢复提醒") },
        text = { Text("云端有您之前的标签和快捷入口，是否恢复到本机？") },
        confirmButton = {
            TextButton(onClick = onRestoreNow) { Text("立即恢复") }
        },
        dismissButton = {
            Row {
                // Both secondary actions share the dismiss slot inside one Row.
                TextButton(onClick = onNeverRemind) { Text("不再提醒") }
                TextButton(onClick = onOpenRestorePage) { Text("恢复页面") }
            }
        }
    )
}
