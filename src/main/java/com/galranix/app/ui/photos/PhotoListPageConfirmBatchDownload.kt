package com.galranix.app.ui.photos

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galranix.app.utils.FileDownloader

import java.io.File

internal suspend fun confirmBatchDownload(context: Context, downloadFiles: MutableState<List<File>>) {
    val files = downloadFiles.value
    // Suspends until the downloader returns; its message is shown verbatim as a long toast.
    val result = FileDownloader.downloadFiles(context, files)
    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
}
