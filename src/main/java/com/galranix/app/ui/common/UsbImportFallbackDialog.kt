package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * U盘格式不支持时的替代方案：从相册导入，或格式化U盘
 */
@Composable
fun UsbImportFallbackDialog(
    detectedFsType: String?,
    onOpenGallery: () -> Unit,
    onFormatGuide: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("无法直接读取U盘", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!detectedFsType.isNullOrEmpty()) {
                    Text("检测到您的U盘格式为：$detectedFsType", fontSize = 13.sp)
                }
                Text("方式一：从相册导入", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text("先用系统文件管理器把U盘中的照片复制到手机，再从相册选择导入", fontSize = 13.sp)
                Button(onClick = onOpenGallery, modifier = Modifier.fillMaxWidth()) { Text("从相册导入") }
                Text("方式二：格式化U盘", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text("将U盘格式化为FAT32后即可直接导入", fontSize = 13.sp)
                OutlinedButton(onClick = onFormatGuide, modifier = Modifier.fillMaxWidth()) { Text("怎么格式化U盘？") }
                Text(
                    "⚠ 格式化会清除U盘上的所有数据，请先备份",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    )
}
