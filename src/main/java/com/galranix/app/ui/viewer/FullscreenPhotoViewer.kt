/*
 * Shows one imported file over a black full-screen box, scaled to fit without cropping, and closes
 * through a single onDismiss callback. The system back key, a tap anywhere on the box and the
 * top-end icon button all call that same callback, so the caller decides what dismissal means. A
 * private helper draws the icon, which here always shows its exit state.
 */
package com.galranix.app.ui.viewer

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.galranix.app.data.entity.ImportedFile
import java.io.File

/**
 * 全屏查看一张照片：黑底、完整显示。点击图片、右上角的退出全屏按钮或系统返回键都会关闭。
 */
@Composable
fun FullscreenPhotoViewer(
    file: ImportedFile,
    onDismiss: () -> Unit
) {
    // Registered first so that back presses go to onDismiss while this viewer is in composition,
    // instead of reaching the host screen.
    BackHandler(onBack = onDismiss)

    // Videos show their thumbnail when one is set, the same as the detail page.
    val isVideo = file.mimeType.startsWith("video")
    // A video with a null or empty thumbnailPath falls back to its own path; an image always uses
    // its path.
    val imageUri = if (isVideo && !file.thumbnailPath.isNullOrEmpty()) Uri.fromFile(File(file.thumbnailPath)) else Uri.fromFile(File(file.path))

    // The clickable box fills the screen behind the image, so a tap on the picture or on the black
    // bars around it dismisses the viewer.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { onDismiss() }
    ) {
        Image(
            painter = rememberAsyncImagePainter(imageUri),
            contentDescription = file.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        // Declared after the Image so it draws on top. The status bar insets keep it clear of the
        // system bar before the extra 8dp is added.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(8.dp)
        ) {
            PhotoViewerTopBarFullscreenIcon(isFullscreen = true)
        }
    }
}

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
