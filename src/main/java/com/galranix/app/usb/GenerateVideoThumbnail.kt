package com.galranix.app.usb

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileInputStream

/**
 * 生成视频缩略图（只读取头部数据）
 */
internal suspend fun OtgManager.generateVideoThumbnail(cachePath: String, usbFile: UsbFile): String? {
    return withContext(Dispatchers.IO) {
        try {
            val cacheFile = File(cachePath)
            if (cacheFile.exists()) return@withContext cacheFile.absolutePath

            cacheFile.parentFile?.mkdirs()

            // Only the first 5 MiB is copied to a temp file, and the frame is taken from that
            // partial copy.
            val maxHeadSize = 5 * 1024 * 1024

            val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}.mp4")
            val inputStream = UsbFileInputStream(usbFile)
            val outputStream = FileOutputStream(tempFile)

            val buffer = ByteArray(8192)
            var totalRead = 0L
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // Checked before writing, so the copy stops at 5,242,880 bytes, or less than one
                // buffer past it when reads are short.
                if (totalRead >= maxHeadSize) break
                outputStream.write(buffer, 0, bytesRead)
                totalRead += bytesRead
            }

            inputStream.close()
            outputStream.close()

            val bitmap = extractVideoFrame(tempFile.absolutePath)
            // The temp copy is deleted once extraction returns, whether or not a frame was found.
            tempFile.delete()

            if (bitmap != null) {
                val outputStream2 = BufferedOutputStream(FileOutputStream(cacheFile))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream2)
                outputStream2.close()
                bitmap.recycle()
                cacheFile.absolutePath
            } else {
                null
            }
        } catch (e: Exception) {
            writeLog("生成视频缩略图失败: ${e.message}")
            null
        }
    }
}
