/*
 * Copies app files into a fixed public download folder and reports success and failure counts with
 * a message. A caller can size a batch with calculateTotalSize and check isSpaceEnough, then run
 * downloadFiles, which works on the IO dispatcher and hands the copied paths to the media scanner.
 */
package com.galranix.app.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把应用私有目录里的照片和视频复制到公共的 下载/亲在这里 目录
 */
object FileDownloader {

    private const val TAG = "FileDownloader"
    private const val DIR_NAME = "亲在这里"

    data class DownloadResult(val successCount: Int, val failedCount: Int, val message: String)

    private fun downloadDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR_NAME)

    fun getDownloadDir(): String = downloadDir().absolutePath

    fun calculateTotalSize(files: List<File>): Long = files.sumOf { it.length() }

    fun isSpaceEnough(totalSize: Long): Boolean {
        val dir = downloadDir()
        // The folder may not exist yet, so free space is read from its nearest existing ancestor;
        // if none exists, the answer is false.
        val existing = generateSequence(dir) { it.parentFile }.firstOrNull { it.exists() } ?: return false
        // The comparison is strict, so space exactly equal to the total reports false.
        return existing.usableSpace > totalSize
    }

    /** 已存在的同名文件会被跳过并计为成功 */
    suspend fun downloadFiles(context: Context, files: List<File>): DownloadResult = withContext(Dispatchers.IO) {
        val dir = downloadDir()
        if (!dir.exists() && !dir.mkdirs()) {
            return@withContext DownloadResult(0, files.size, "无法创建下载目录: ${dir.absolutePath}")
        }
        val saved = mutableListOf<String>()
        var failed = 0
        for (file in files) {
            try {
                val target = File(dir, file.name)
                // A same-named target is kept as is and still counted as saved, so two sources
                // with one name yield one file.
                if (!target.exists()) file.copyTo(target)
                saved.add(target.absolutePath)
            } catch (e: Exception) {
                DebugLogger.error(TAG, "下载失败: ${file.absolutePath}", e)
                failed++
            }
        }
        // If every copy failed, the scan is skipped; otherwise it runs without a callback.
        if (saved.isNotEmpty()) {
            MediaScannerConnection.scanFile(context, saved.toTypedArray(), null, null)
        }
        val message = if (failed == 0) {
            "已保存 ${saved.size} 个文件到 ${dir.absolutePath}"
        } else {
            "已保存 ${saved.size} 个文件，$failed 个失败"
        }
        DownloadResult(saved.size, failed, message)
    }
}
