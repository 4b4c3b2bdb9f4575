/*
 * Wraps ModalBottomSheet so callers supply only column content. Partial expansion is skipped, so
 * the sheet opens fully, and the inner column is sized to heightPercentage of the height offered
 * to it.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 底部抽屉，高度为可见高度的 heightPercentage，内容竖直排列、水平居中
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheetDialog(
    onDismiss: () -> Unit,
    heightPercentage: Float = 0.5f,
    content: @Composable ColumnScope.() -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Example: 0.7 fills 70% of the incoming maximum height; nothing scrolls here, so tall
        // content needs its own scrolling, as in AddTagBottomSheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(heightPercentage)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}
