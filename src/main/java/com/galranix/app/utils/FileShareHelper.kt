/*
 * Opens the system share chooser for one or more files, exposed through the app's FileProvider
 * authority. Files that do not exist are dropped first, and every exception is reported through
 * onError rather than thrown.
 */
package com.galranix.app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * 通过 FileProvider 把文件分享给其他应用
 */
object FileShareHelper {

    private fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    fun shareSingleFile(context: Context, file: File, onError: (String) -> Unit) {
        shareMultipleFiles(context, listOf(file), onError)
    }

    fun shareMultipleFiles(context: Context, files: List<File>, onError: (String) -> Unit) {
        try {
            val existing = files.filter { it.exists() }
            if (existing.isEmpty()) {
                onError("文件不存在")
                return
            }
            val uris = existing.map { uriFor(context, it) }
            val types = existing.map { MimeTypeUtils.getMimeType(it) }.distinct()
            val intent = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            intent.type = types.singleOrNull() ?: "*/*"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets the chooser start even when context is not an Activity.
            context.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            onError("分享失败: ${e.message}")
        }
    }
}
