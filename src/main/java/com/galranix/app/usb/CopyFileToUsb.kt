/*
 * Copies one local file into a USB directory on the IO dispatcher, replacing any same-named
 * regular file first, and returns whether the copy finished. Any exception is logged and turns
 * into false, and the finally block closes whichever streams were opened.
 */
package com.galranix.app.usb

import android.util.Log
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileOutputStream

/**
 * 单文件复制
 */
internal suspend fun OtgManager.copyFileToUsb(targetDir: UsbFile, targetName: String, srcFile: File): Boolean {
    return withContext(Dispatchers.IO) {
        var inputStream: FileInputStream? = null
        var outputStream: UsbFileOutputStream? = null
        try {
            val existingFile = targetDir.listFiles().find { it.name == targetName && !it.isDirectory }
            // Only a matching non-directory entry is deleted; a directory with the same name is
            // left in place.
            existingFile?.delete()
            val usbFile = targetDir.createFile(targetName)
            outputStream = UsbFileOutputStream(usbFile)
            inputStream = FileInputStream(srcFile)
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // The also block keeps the count read, so a partial last chunk writes only bytesRead
            // bytes; -1 marks end of file.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
            true
        } catch (e: Exception) {
            Log.e("OtgManager", "复制失败: ${srcFile.name}", e)
            false
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }
}
