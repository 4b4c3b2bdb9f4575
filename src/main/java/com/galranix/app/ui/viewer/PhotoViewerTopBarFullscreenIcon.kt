package com.galranix.app.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun PhotoViewerTopBarFullscreenIcon(isFullscreen: Boolean) {
    // The icon and its description name the action a tap performs, so both flip together with
    // isFullscreen.
    Icon(
        imageVector = if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
        contentDescription = if (isFullscreen) "退出全屏" else "全屏",
        tint = Color.White
    )
}
