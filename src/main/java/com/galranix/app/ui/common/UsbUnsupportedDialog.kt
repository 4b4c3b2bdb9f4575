/*
 * Material 3 alert saying a USB drive or portable disk was not recognized and asking the user to
 * send the USB log to the developer; the caller decides when it is shown.
 */
package com.galranix.app.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun UsbUnsupportedDialog(
    onLearnMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onLearnMore) {
                Text("立即通知作者")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel, the back press and a tap outside all call onDismiss, so the caller hides
                // the dialog in one place.
                Text("取消")
            }
        },
        title = {
            Text(
                text = "无法识别U盘/移动硬盘",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Text(
                text = "请将U盘日志提供给开发者",
                lineHeight = 22.sp,
            )
        },
        shape = MaterialTheme.shapes.large,
    )
}
