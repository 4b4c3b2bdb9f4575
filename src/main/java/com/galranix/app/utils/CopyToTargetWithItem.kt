package com.galranix.app.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从 ImportItem 复制到目标文件
 */
private suspend fun UnifiedImportManager.copyToTargetWithItem(targetFile: File, item: UnifiedImportManager.ImportItem): Boolean = withContext(Dispatchers.IO) {
    // Any exception, including a source that cannot be opened, makes the copy return false instead
    // of throwing.
    try {
        targetFile.parentFile?.mkdirs()

        // The sources are checked in order uri, file, inputStream, so only the first non-null one
        // is copied.
        val inputStream: InputStream? = when {
            item.uri != null -> context.contentResolver.openInputStream(item.uri)
            item.file != null -> FileInputStream(item.file)
            item.inputStream != null -> item.inputStream
            else -> null
        }

        if (inputStream == null) {
            return@withContext false
        }

        FileOutputStream(targetFile).use { output ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
            output.flush()
        }

        // This also closes a stream passed in through item.inputStream, so that stream cannot be
        // read again.
        inputStream.close()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
