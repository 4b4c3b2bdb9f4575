/*
 * Holds the selected media URIs together with three no-argument action callbacks.
 */
package com.galranix.app.ui.common

import android.net.Uri

data class MediaPickerState(
    val selectedUris: List<Uri>,
    val launchGallery: () -> Unit,
    val launchCamera: () -> Unit,
    val clearSelection: () -> Unit
)
