package com.galranix.app.ui.tags

import android.content.Context
import android.widget.Toast

import com.galranix.app.utils.FileDownloader

import java.io.File

/** Confirms batch download of selected files — delegates to FileDownloader. */
internal suspend fun runBatchDownload(context: Context, downloadFiles: List<File>) {
    // Sends the list unchanged. This function never clears it, and the result's message is shown
    // as a long toast.
    val result = FileDownloader.downloadFiles(context, downloadFiles)
    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
}
