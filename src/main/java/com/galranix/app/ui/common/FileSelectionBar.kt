/*
 * Import toolbar: a left column shows the selected count and formatted size, followed by
 * select-all, clear and import buttons that are all disabled while isImporting is true. It holds
 * no state; the caller owns the counts, size and import flag.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 文件选择工具栏：已选数量与大小，全选、清空、导入
 */
@Composable
fun FileSelectionBar(
    totalCount: Int,
    selectedCount: Int,
    selectedSize: Long,
    onSelectAll: () -> Unit,
    onClear: () -> Unit,
    onImport: () -> Unit,
    isImporting: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the buttons leave free.
        Column(modifier = Modifier.weight(1f)) {
            // Two of ten selected reads 已选 2 / 10.
            Text("已选 $selectedCount / $totalCount", fontSize = 14.sp)
            Text(
                formatFileSize(selectedSize),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
        TextButton(onClick = onSelectAll, enabled = !isImporting) { Text("全选") }
        TextButton(onClick = onClear, enabled = !isImporting) { Text("清空") }
        // While importing, the disabled button shows a small spinner and 导入中..., so a second
        // import cannot be started from here.
        Button(onClick = onImport, enabled = !isImporting) {
            if (isImporting) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(6.dp))
                Text("导入中...")
            } else {
                Text("导入")
            }
        }
    }
}
