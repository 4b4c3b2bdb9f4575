/*
 * Shows a modal import progress dialog with a bar, a processed/total count, and optionally the
 * name of the file being handled. The caller owns all state and recomposes it with new counts; the
 * dialog only renders them and forwards dismiss requests.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ImportProgressDialog(
    isVisible: Boolean,
    processedCount: Int,
    totalCount: Int,
    currentFileName: String = "",
    onDismiss: () -> Unit = {}
) {
    // When isVisible is false nothing is composed, so the caller hides the dialog by passing
    // false.
    if (isVisible) {
        // 计算进度比例
        val progress = if (totalCount > 0) {
            // For example, 3 of 12 files gives 0.25, a quarter-filled bar.
            processedCount.toFloat() / totalCount.toFloat()
        } else {
            // A zero or negative total shows an empty bar rather than dividing by zero.
            0f
        }

        // The empty button and title slots leave the dialog without buttons, and the default
        // onDismiss does nothing, so tapping outside or pressing back only closes it if the caller
        // handles that.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            dismissButton = {},
            title = {},
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "进度: $processedCount / $totalCount",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // A blank name, including the default empty string, hides both this line and
                    // its spacer.
                    if (currentFileName.isNotBlank()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "正在处理: $currentFileName",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        )
    }
}
