/*
 * Shows a notice in a BottomSheetDialog that a photo cannot be deleted while it still has tags. It
 * has a warning icon and title in the theme's error color, a message and one full-width button.
 * Both the button and dismissing the sheet call onConfirm.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CantDeleteDialog(
    onConfirm: () -> Unit
) {
    // Because onConfirm is also passed as onDismiss, the caller cannot tell a tap on the button
    // from a dismissal of the sheet, so it must hide the dialog inside that callback.
    BottomSheetDialog(
        onDismiss = onConfirm,
        heightPercentage = 0.4f
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = "警告",
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.error
        )

        Text(
            text = "无法删除",
            color = MaterialTheme.colorScheme.error,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )

        Text(
            text = "请先删除所有标签后再删除照片",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            fontSize = 14.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 确认按钮
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "确定",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
