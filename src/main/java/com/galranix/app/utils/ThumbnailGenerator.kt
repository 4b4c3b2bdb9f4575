/*
 * Produces size-limited bitmaps for images and JPEG thumbnail files for videos. Images are decoded
 * twice: a bounds-only pass reads the dimensions, calculateInSampleSize picks a power-of-two
 * downsampling factor, and a second pass decodes at that reduced size. Video thumbnails come from
 * a frame about one second into the clip, are scaled with the aspect ratio kept, and are written
 * once per content hash to the path StoragePathManager supplies, where getVideoThumbnail later
 * finds them. Errors are printed and turned into null returns instead of being thrown.
 */
package com.galranix.app.utils

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object ThumbnailGenerator {
    const val THUMBNAIL_WIDTH = 512
    const val THUMBNAIL_HEIGHT = 512

    fun generateImageThumbnail(file: File, width: Int = THUMBNAIL_WIDTH, height: Int = THUMBNAIL_HEIGHT): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight, which the
            // sample-size step needs before the real decode.
            BitmapFactory.decodeFile(file.absolutePath, options)
            options.inSampleSize = calculateInSampleSize(options, width, height)
            options.inJustDecodeBounds = false
            BitmapFactory.decodeFile(file.absolutePath, options)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun generateImageThumbnailFromUri(
        contentResolver: ContentResolver,
        uri: Uri,
        width: Int = THUMBNAIL_WIDTH,
        height: Int = THUMBNAIL_HEIGHT
    ): Bitmap? {
        return try {
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            inputStream.use {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(it, null, options)
                options.inSampleSize = calculateInSampleSize(options, width, height)
                options.inJustDecodeBounds = false
                
                // The first stream is consumed by the bounds pass, so decode from a fresh one.
                val inputStream2 = contentResolver.openInputStream(uri) ?: return@use null
                inputStream2.use { stream2 ->
                    BitmapFactory.decodeStream(stream2, null, options)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun generateAndSaveVideoThumbnail(
        videoFile: File,
        storagePathManager: StoragePathManager,
        maxSize: Int = THUMBNAIL_WIDTH
    ): File? {
        // The content hash is the cache key, so renamed or moved copies of a video share one
        // thumbnail; a null hash aborts.
        val videoHash = HashUtils.calculateFileHash(videoFile) ?: return null
        val thumbFile = storagePathManager.getVideoThumbnailFile(videoHash)
        
        // An existing thumbnail is returned without opening the video at all.
        if (thumbFile.exists()) {
            return thumbFile
        }

        return try {
            val retriever = MediaMetadataRetriever()
            val frame = try {
                retriever.setDataSource(videoFile.absolutePath)
                // The time is in microseconds, so 1000000 is one second, and OPTION_CLOSEST_SYNC
                // takes the nearest sync frame; the finally block releases the retriever even if
                // setDataSource throws.
                retriever.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                retriever.release()
            }

            if (frame == null) return null

            val resized = resizeBitmapKeepRatio(frame, maxSize)
            // The resize returns the same instance when no scaling is needed, so frame is recycled
            // only when a separate scaled copy exists.
            if (resized != frame) {
                frame.recycle()
            }

            // The output stream is closed by use even if compressing throws.
            FileOutputStream(thumbFile).use { output ->
                resized.compress(Bitmap.CompressFormat.JPEG, 85, output)
            }
            resized.recycle()

            thumbFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun resizeBitmapKeepRatio(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxSize && height <= maxSize) {
            return bitmap
        }
        // The smaller ratio bounds both sides: 1920x1080 with maxSize 512 gives scale 0.2667 and
        // 512x288.
        val scale = minOf(maxSize.toFloat() / width, maxSize.toFloat() / height)
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    fun getVideoThumbnail(videoHash: String, storagePathManager: StoragePathManager): File? {
        val thumbFile = storagePathManager.getVideoThumbnailFile(videoHash)
        return if (thumbFile.exists()) thumbFile else null
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        // An image within the requested size on both sides keeps a factor of 1.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // Doubling stops before either side would fall below the request: 4000x3000 at 512x512
            // gives halves of 2000x1500, passes at factors 1 and 2, then fails at 4 because 500 <
            // 512, so the factor is 4 and the decode is about 1000x750.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
