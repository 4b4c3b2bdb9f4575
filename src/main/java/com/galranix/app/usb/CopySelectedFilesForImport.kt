package com.galranix.app.usb

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.UsbFileInputStream

/**
 * 复制选中的文件到临时目录并返回复制成功的文件列表
 */
internal suspend fun OtgManager.copySelectedFilesForImport(
    selectedFiles: List<OtgManager.ScannedFileInfo>,
    onProgress: (current: Int, total: Int, fileName: String) -> Unit
): List<File> {
    return withContext(Dispatchers.IO) {
        val copiedFiles = mutableListOf<File>()
        val total = selectedFiles.size

        // Progress is reported before each copy and is 1-based: three files give 1/3, 2/3, 3/3.
        selectedFiles.forEachIndexed { index, fileInfo ->
            onProgress(index + 1, total, fileInfo.originalName)

            // A failed file is logged and skipped, so the returned list can be shorter than
            // selectedFiles.
            try {
                val extension = getExtensionFromMimeType(fileInfo.mimeType)
                // Named by finalHash, so entries with the same hash and extension write to the
                // same temp file.
                val targetFile = File(tempDir, "${fileInfo.finalHash}.$extension")

                val inputStream = UsbFileInputStream(fileInfo.usbFile)
                val outputStream = FileOutputStream(targetFile)

                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }

                inputStream.close()
                outputStream.close()

                copiedFiles.add(targetFile)

                writeLog("复制成功: ${fileInfo.originalName}")

            } catch (e: Exception) {
                writeLog("复制失败: ${fileInfo.originalName}, 错误: ${e.message}")
            }
        }

        copiedFiles
    }
}
