package com.galranix.app.ui.photos

import androidx.compose.runtime.MutableState

import com.galranix.app.utils.FileDownloader

import java.io.File

suspend fun downloadPhotoFiles(
    context: android.content.Context,
    downloadFilesState: MutableState<List<File>>
) {
    // Uses the list as it stands at call time; the message is shown whatever the outcome.
    val filesToDownload = downloadFilesState.value
    val result = FileDownloader.downloadFiles(context, filesToDownload)
    android.widget.Toast.makeText(context, result.message, android.widget.Toast.LENGTH_LONG).show()
}
