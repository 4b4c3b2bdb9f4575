/*
 * Shows a centered placeholder for screens with nothing to list: an icon, a dimmed title, an
 * optional fainter message and an optional action button, stacked in a column.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every parameter has a default, so a bare EmptyState() still shows the folder icon and the
 * default title.
 */
@Composable
fun EmptyState(
    title: String = "暂无数据",
    message: String = "",
    icon: String = "📁",
    onAction: (() -> Unit)? = null,
    actionText: String = "",
    modifier: Modifier = Modifier
) {
    // The caller's modifier is extended with fillMaxSize, so centering happens within all the
    // space the parent allows.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = icon, fontSize = 48.sp)
            Text(
                text = title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
            // An empty message adds no child, so no extra 12 dp gap appears.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                )
            }
            // The button is shown only when there is both an action and a label for it
            if (onAction != null && actionText.isNotEmpty()) {
                // onAction is smart-cast to non-null here by the check above.
                Button(onClick = onAction) { Text(actionText) }
            }
        }
    }
}
