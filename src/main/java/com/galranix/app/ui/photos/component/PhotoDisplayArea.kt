/*
 * Shows one imported media item as a swipeable page whose height is a fixed share of the screen. A
 * photo fills the width, and a video shows its thumbnail under a play overlay. Taps go to
 * fullscreen or video playback, and horizontal swipes longer than a third of the screen width ask
 * for the neighbouring index through onIndexChange. The caller owns the index: this composable
 * only reads currentIndex and totalCount and never changes them itself. A dot indicator and a
 * position counter that hides itself after a while sit along the bottom edge.
 */
package com.galranix.app.ui.photos.component

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.Counter
import com.galranix.app.ui.common.DotIndicator
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
fun PhotoDisplayArea(
    photo: ImportedFile,
    photos: List<ImportedFile> = emptyList(),
    totalCount: Int,
    currentIndex: Int,
    onIndexChange: (Int) -> Unit,
    onFullscreenRequest: () -> Unit,
    onVideoPlay: ((File) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    val statusBarHeight = 24.dp
    val navigationBarHeight = 56.dp
    // The bar heights are fixed guesses, not measured insets; for example, an 800 dp screen gives
    // (800 - 24 - 56) * 65 / 100 = 468 dp.
    val containerHeight = (screenHeight - statusBarHeight - navigationBarHeight) * 65 / 100

    // Turned on and off only by the LaunchedEffect below.
    var showCounter by remember { mutableStateOf(false) }
    var dragOffset by remember { mutableStateOf(0f) }
    val screenWidthPx = with(LocalDensity.current) { screenWidth.toPx() }

    val isVid = photo.mimeType.startsWith("video")
    val thumbPath = photo.thumbnailPath
    // Only a video with a non-null, non-empty thumbnailPath loads the thumbnail; photos, and
    // videos without one, pass photo.path itself to the painter.
    val imageUri = if (isVid && !thumbPath.isNullOrEmpty()) Uri.fromFile(File(thumbPath)) else Uri.fromFile(File(photo.path))

    // Keyed on currentIndex, so each page change cancels the running delay and starts a new one;
    // the counter stays up for 5 seconds after the latest change, and also on first display.
    LaunchedEffect(currentIndex) {
        showCounter = true
        delay(5000L)
        showCounter = false
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(containerHeight)
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(totalCount, currentIndex) {
                // Drag distance tracked per gesture detector, not in the remembered state
                var dragOffset = 0f
                // The pointerInput keys restart this detector whenever totalCount or currentIndex
                // changes, so onDragEnd always reads current values rather than ones captured for
                // an earlier page.
                detectHorizontalDragGestures(
                    onDragStart = { dragOffset = 0f },
                    onHorizontalDrag = { _, dragAmount ->
                        dragOffset += dragAmount
                    },
                    onDragEnd = {
                        val threshold = screenWidthPx / 3f
                        if (abs(dragOffset) > threshold) {
                            // A positive offset is a rightward drag and goes to the previous item;
                            // for example, with a 1080 px width the threshold is 360 px, and a
                            // +400 px drag on index 0 is clamped back to 0.
                            val newIndex = if (dragOffset > 0) {
                                (currentIndex - 1).coerceIn(0, totalCount - 1)
                            } else {
                                (currentIndex + 1).coerceIn(0, totalCount - 1)
                            }
                            // At either end the clamped index equals currentIndex, so no callback
                            // fires.
                            if (newIndex != currentIndex) {
                                onIndexChange(newIndex)
                            }
                        }
                        dragOffset = 0f
                    },
                    onDragCancel = { dragOffset = 0f }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The painter reloads whenever imageUri changes, which happens when a different item is
        // passed in.
        Image(
            painter = rememberAsyncImagePainter(imageUri),
            contentDescription = photo.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillWidth // 保持比例，撑满宽度
        )

        // Both overlays are declared after the Image, so they are drawn on top of it and receive
        // its taps.
        if (isVid) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        // The callback gets the video file at photo.path, not the thumbnail;
                        // without a callback the tap opens fullscreen instead.
                        if (onVideoPlay != null) onVideoPlay(File(photo.path))
                        else onFullscreenRequest()
                    },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "播放", modifier = Modifier.size(48.dp), tint = Color.White)
                    androidx.compose.material3.Text(text = "点击播放视频", color = Color.White, fontSize = 14.sp)
                }
            }
        } else {
            // This empty, transparent box exists only so that a tap anywhere on a photo requests
            // fullscreen.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onFullscreenRequest() }
            )
        }

        // Dots appear only for 2 to 15 items; larger sets rely on the counter alone.
        if (totalCount > 1 && totalCount <= 15) {
            DotIndicator(total = totalCount, current = currentIndex, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
        }
        if (totalCount > 1 && showCounter) {
            // The counter is 1-based, so index 0 of 7 is shown as 1 of 7.
            Counter(current = currentIndex + 1, total = totalCount, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp))
        }
    }
}
