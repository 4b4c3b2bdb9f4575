/*
 * Immutable description of one tool entry: its string id, display texts, tinted icon and target
 * Activity class.
 */
package com.galranix.app.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ToolItem(
    val id: String,
    val name: String,
    val description: String,
    val icon: ImageVector,
    val iconColor: Color,
    val activityClass: Class<*>
)
