package com.galranix.app.usb

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileInputStream

/**
 * 生成图片缩略图
 */
internal suspend fun OtgManager.generateImageThumbnail(cachePath: String, usbFile: UsbFile): String? {
    return withContext(Dispatchers.IO) {
        try {
            val cacheFile = File(cachePath)
            // An existing cache file is returned directly, skipping both USB reads.
            if (cacheFile.exists()) return@withContext cacheFile.absolutePath

            cacheFile.parentFile?.mkdirs()

            val maxSize = 512

            val inputStream = UsbFileInputStream(usbFile)
            // The first pass reads only the bounds, which consumes the stream, so it is reopened
            // for the real decode.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            // Fits within 512x512 keeping the ratio: 4000x3000 gives scale 0.128 and a 512x384
            // target.
            val scale = minOf(
                maxSize.toFloat() / options.outWidth,
                maxSize.toFloat() / options.outHeight
            )
            val scaledWidth = (options.outWidth * scale).toInt()
            val scaledHeight = (options.outHeight * scale).toInt()

            options.inSampleSize = calculateInSampleSize(options, scaledWidth, scaledHeight)
            options.inJustDecodeBounds = false

            val inputStream2 = UsbFileInputStream(usbFile)
            val bitmap = BitmapFactory.decodeStream(inputStream2, null, options)
            inputStream2.close()

            if (bitmap != null) {
                // If the decoded bitmap still exceeds 512 on a side, it is resized again.
                val scaledBitmap = if (bitmap.width > maxSize || bitmap.height > maxSize) {
                    resizeBitmapKeepRatio(bitmap, maxSize)
                } else {
                    bitmap
                }

                val outputStream = BufferedOutputStream(FileOutputStream(cacheFile))
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                outputStream.close()

                // The original is recycled only when a separate scaled copy exists, so one bitmap
                // is never recycled twice.
                if (scaledBitmap != bitmap) {
                    bitmap.recycle()
                }
                scaledBitmap.recycle()

                cacheFile.absolutePath
            } else {
                null
            }
        } catch (e: Exception) {
            writeLog("生成图片缩略图失败: ${e.message}")
            null
        }
    }
}
