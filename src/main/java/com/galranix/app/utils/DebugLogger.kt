/*
 * Mirrors debug messages to Logcat. After init with enabled true, it also appends them, each with
 * a time-of-day stamp, to app_debug.log in the app's external files directory. Before init,
 * isEnabled is already true but logFile is null, so messages reach Logcat only. Calling init with
 * false turns off both outputs.
 */
package com.galranix.app.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLogger {
    
    private const val TAG = "DebugLogger"
    private var logFile: File? = null
    private var isEnabled = true
    
    fun init(context: Context, enabled: Boolean = true) {
        isEnabled = enabled
        if (enabled) {
            logFile = File(context.getExternalFilesDir(null), "app_debug.log")
            writeToFile("=== 日志会话开始 ===")
            writeToFile("设备: ${Build.MODEL}")
            writeToFile("Android版本: ${Build.VERSION.SDK_INT}")
        }
    }
    
    fun log(tag: String, message: String) {
        if (!isEnabled) return
        Log.d(tag, message)
        writeToFile("[$tag] $message")
    }
    
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        if (!isEnabled) return
        Log.e(tag, message, throwable)
        val errorMsg = if (throwable != null) " - ${throwable.message}" else ""
        writeToFile("[$tag] ERROR: $message$errorMsg")
    }
    
    fun warn(tag: String, message: String) {
        if (!isEnabled) return
        Log.w(tag, message)
        writeToFile("[$tag] WARN: $message")
    }
    
    /**
     * Opens the file in append mode and closes it for every line, so each entry is written out
     * before this returns. Any IO error goes to Logcat and is not rethrown.
     */
    private fun writeToFile(content: String) {
        try {
            logFile?.let { file ->
                val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
                FileOutputStream(file, true).use { writer ->
                    writer.write("[$timestamp] $content\n".toByteArray())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "写入日志文件失败: ${e.message}")
        }
    }
    
    fun clearLog() {
        try {
            logFile?.delete()
            // Deleting and then writing empty text leaves an empty file at the same path, which
            // then receives the cleared marker.
            logFile?.writeText("")
            writeToFile("日志已清空")
        } catch (e: Exception) {
            Log.e(TAG, "清空日志失败: ${e.message}")
        }
    }
    
    /**
     * Returns null until init has run with logging enabled.
     */
    fun getLogFilePath(): String? = logFile?.absolutePath
}
