/*
 * Holds Compose-observable state for a photo viewer. show loads a file list and starting index and
 * makes the viewer visible, hide clears it, and fullscreen is reset to off on each open or close.
 */
package com.galranix.app.ui.viewer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galranix.app.data.entity.ImportedFile

class PhotoViewerState {
    var isVisible by mutableStateOf(false)

    var files by mutableStateOf<List<ImportedFile>>(emptyList())

    var initialIndex by mutableStateOf(0)

    var isFullscreen by mutableStateOf(false)

    fun show(files: List<ImportedFile>, index: Int = 0) {
        this.files = files
        this.initialIndex = index
        this.isFullscreen = false
        this.isVisible = true
    }

    fun hide() {
        isVisible = false
        // initialIndex is left unchanged here, since the next call to show always overwrites it.
        files = emptyList()
        isFullscreen = false
    }

    fun toggleFullscreen() {
        isFullscreen = !isFullscreen
    }
}
