/*
 * Walks a slash-separated path under parent on the IO dispatcher, reusing existing directories and
 * creating missing ones, and returns the deepest one or null after logging a failure.
 */
package com.galranix.app.usb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.UsbFile

/**
 * 创建目录（如果不存在）
 */
internal suspend fun createDirectories(path: String, parent: UsbFile): UsbFile? {
    return withContext(Dispatchers.IO) {
        try {
            // Empty segments are dropped, so "/a//b/" becomes [a, b] and an empty path returns
            // parent itself.
            val parts = path.split("/").filter { it.isNotEmpty() }
            var currentDir = parent

            for (part in parts) {
                val existingDir = currentDir.listFiles().firstOrNull {
                    it.name == part && it.isDirectory
                }
                currentDir = existingDir ?: currentDir.createDirectory(part)
            }

            currentDir
        } catch (e: Exception) {
            Log.e("OtgManager", "创建目录失败: $path", e)
            null
        }
    }
}
