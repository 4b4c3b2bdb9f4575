package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 如何把U盘格式化为 FAT32 的说明
 */
@Composable
fun UsbFormatGuideDialog(
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("如何格式化U盘", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("本应用仅支持FAT32格式的U盘", fontSize = 14.sp)
                Text("方法一：使用 Windows 电脑", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(
                    "1. 将U盘插入电脑\n2. 在「此电脑」中右键U盘，选择「格式化」\n3. 文件系统选择「FAT32」\n4. 点击「开始」",
                    fontSize = 13.sp
                )
                Text("方法二：使用第三方工具", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(
                    "大于 32GB 的U盘在 Windows 中可能没有 FAT32 选项，可使用第三方格式化工具（如 DiskGenius）格式化为 FAT32",
                    fontSize = 13.sp
                )
                Text(
                    "⚠ 格式化会清除U盘上的所有数据，请先备份",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("我知道了") }
        }
    )
}
