/*
 * Takes the frame one second into a video, shrinks it to at most 300 pixels wide and caches it as
 * a JPEG named by the first 32 characters of HashUtils.calculateSha256 of the video file.
 * getOrCreateThumbnail does all the work on the calling thread. The async and batch functions run
 * it on the IO dispatcher. deleteThumbnail builds the same name again to remove the cached file.
 */
package com.galranix.app.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频缩略图工具类
 */
object VideoThumbnailUtils {

    private const val TAG = "VideoThumbnailUtils"

    // 缩略图参数
    private const val THUMBNAIL_MAX_WIDTH = 300  // 缩略图最大宽度
    private const val THUMBNAIL_QUALITY = 80      // JPEG质量

    /**
     * 获取或创建视频缩略图（使用哈希文件名）
     * @param videoPath 视频文件路径
     * @param thumbnailDir 缩略图存储目录
     * @return 缩略图路径，失败返回null
     */
    fun getOrCreateThumbnail(videoPath: String, thumbnailDir: File): String? {
        val videoFile = File(videoPath)
        // 使用文件哈希作为缩略图文件名（前32字符）
        val hash = HashUtils.calculateSha256(videoFile).take(32)
        val thumbnailFile = File(thumbnailDir, "$hash.jpg")

        // 如果缩略图已存在，直接返回
        if (thumbnailFile.exists()) {
            Log.d(TAG, "缩略图缓存命中: ${thumbnailFile.absolutePath}")
            return thumbnailFile.absolutePath
        }

        return try {
            Log.d(TAG, "生成新缩略图: $videoPath")

            // 使用MediaMetadataRetriever提取视频帧
            val retriever = MediaMetadataRetriever()
            // The bitmap stays usable after release, so the retriever is freed, also when reading
            // fails, before the bitmap is scaled.
            val bitmap = try {
                retriever.setDataSource(videoPath)
                // 获取1秒处的帧
                retriever.getFrameAtTime(1_000_000) // 1秒 = 1,000,000微秒
            } finally {
                retriever.release()
            }

            // A null frame is logged and gives null instead of an exception.
            if (bitmap != null) {
                // 调整大小以节省空间
                val scaledBitmap = resizeBitmap(bitmap, THUMBNAIL_MAX_WIDTH)

                // 保存为JPEG
                val outputStream = FileOutputStream(thumbnailFile)
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, outputStream)
                outputStream.close()

                // 回收bitmap
                scaledBitmap.recycle()
                bitmap.recycle()

                Log.d(TAG, "缩略图生成成功: ${thumbnailFile.absolutePath}")
                thumbnailFile.absolutePath
            } else {
                Log.e(TAG, "无法获取视频帧: $videoPath")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "生成缩略图失败: $videoPath", e)
            null
        }
    }

    /**
     * 异步获取或创建缩略图
     */
    suspend fun getOrCreateThumbnailAsync(
        videoPath: String,
        thumbnailDir: File
    ): String? = withContext(Dispatchers.IO) {
        getOrCreateThumbnail(videoPath, thumbnailDir)
    }

    /**
     * 批量生成缩略图
     */
    suspend fun batchCreateThumbnails(
        videoPaths: List<String>,
        thumbnailDir: File,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }
    ): Map<String, String?> = withContext(Dispatchers.IO) {
        val results = mutableMapOf<String, String?>()
        val total = videoPaths.size

        // Paths run one at a time in list order, and onProgress is called after each one, for
        // example (1, 3), (2, 3), (3, 3), on an IO thread. A repeated path overwrites its earlier
        // map entry.
        videoPaths.forEachIndexed { index, path ->
            results[path] = getOrCreateThumbnail(path, thumbnailDir)
            onProgress(index + 1, total)
        }

        results
    }

    /**
     * 调整Bitmap大小
     */
    private fun resizeBitmap(bitmap: Bitmap, maxWidth: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        // A frame that is already narrow enough is returned as it is, so the caller may get the
        // original bitmap back.
        if (width <= maxWidth) {
            return bitmap
        }

        // 保持宽高比
        val newWidth = maxWidth
        // The ratio is kept and the height is truncated, so a 1920x1080 frame becomes 300x168
        // (1080 * 300 / 1920 = 168.75).
        val newHeight = (height.toFloat() * maxWidth / width).toInt()

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * 删除视频的缩略图（使用哈希文件名）
     */
    fun deleteThumbnail(videoPath: String, thumbnailDir: File): Boolean {
        val videoFile = File(videoPath)
        val hash = HashUtils.calculateSha256(videoFile).take(32)
        val thumbnailFile = File(thumbnailDir, "$hash.jpg")
        // Gives false both when there is no thumbnail and when deleting it fails.
        return if (thumbnailFile.exists()) {
            thumbnailFile.delete()
        } else {
            false
        }
    }
}
