/*
 * Computes SHA-256 hex digests of files and streams, all routed through calculateStreamHash, which
 * reads 64 KiB blocks until end of stream. Failures become null, or an empty string in the
 * variants that return String.
 */
package com.galranix.app.utils

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileInputStream

/**
 * 文件内容哈希：每个方法对相同的字节给出同一个值（SHA-256 的十六进制）。
 * 这个值是导入去重、存储文件名和缩略图的键。
 */
object HashUtils {

    private const val TAG = "HashUtils"

    /** 失败时返回 null，读完后关闭流 */
    fun calculateStreamHash(input: InputStream): String? = try {
        input.use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (stream.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all;
            // byte -1 formats as ff.
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    } catch (e: Exception) {
        DebugLogger.error(TAG, "计算哈希失败: ${e.message}", e)
        null
    }

    /**
     * Directories and missing paths give null without opening anything.
     */
    fun calculateFinalHashForFile(file: File): String? =
        if (file.isFile) calculateStreamHash(file.inputStream()) else null

    fun calculateFileHash(file: File): String? = calculateFinalHashForFile(file)

    fun calculateSha256(file: File): String = calculateFinalHashForFile(file) ?: ""

    /** U 盘文件，失败时返回空串 */
    fun calculateFinalHash(usbFile: UsbFile): String =
        try { calculateStreamHash(UsbFileInputStream(usbFile)) } catch (e: Exception) { null } ?: ""
}
