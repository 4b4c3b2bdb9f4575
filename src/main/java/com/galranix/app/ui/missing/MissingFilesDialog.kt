package com.galranix.app.ui.missing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.ui.common.DateFormatter
import com.galranix.app.ui.common.formatFileSize

/**
 * 缺失文件列表：U盘备份中只有记录、没有原文件的文件。重新导入后自动标记为已找回
 */
@Composable
fun MissingFilesDialog(
    onDismiss: () -> Unit,
    viewModel: MissingFilesViewModel = viewModel()
) {
    val missingFiles by viewModel.missingFiles.collectAsState()
    val pendingCount by viewModel.pendingCount.collectAsState()

    // 每次打开时重新加载，显示最近一次恢复记下的文件
    LaunchedEffect(Unit) { viewModel.loadMissingFiles() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("缺失文件（$pendingCount）") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "以下文件在U盘中只有备份记录，未找到原文件。重新导入这些文件后会自动找回。",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
                Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    missingFiles.forEach { file ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(file.originalName, fontSize = 14.sp, maxLines = 1)
                                Text(
                                    "${formatFileSize(file.size)} · ${DateFormatter.format(file.takenTime)}",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                            }
                            TextButton(onClick = { viewModel.deleteMissingFile(file.hash) }) { Text("删除") }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
    )
}
