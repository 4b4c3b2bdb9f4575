package com.galranix.app.ui.tags

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galranix.app.utils.FileDownloader

import java.io.File

/** Confirms batch download of selected files — delegates to FileDownloader. */
internal class ConfirmBatchDownloadAction(
    private val context: Context,
    private val downloadFiles: MutableState<List<File>>
) {

    suspend fun run() {
        // Sends the current list unchanged. This action never clears it, and the result's message
        // is shown as a long toast.
        val result = FileDownloader.downloadFiles(context, downloadFiles.value)
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    }
}
