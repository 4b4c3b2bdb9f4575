/*
 * Classifies files as image or video and derives a MIME type string from the file extension alone.
 * Both lookups use the same two fixed extension sets and match case-insensitively.
 */
package com.galranix.app.utils

import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

object MimeTypeUtils {

    /**
     * Entries are lowercase; callers compare after lowercasing with the root locale.
     */
    val imageExtensions: Set<String> = setOf(
        "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"
    )

    val videoExtensions: Set<String> = setOf(
        "mp4", "mov", "avi", "mkv", "flv", "wmv", "3gp", "m4v", "webm", "mpeg", "mpg"
    )

    /**
     * 判断 File 是否为支持的图片或视频格式（根据扩展名）
     */
    fun isImageOrVideo(file: File): Boolean {
        // File.extension is the text after the last dot in the name, so "IMG.JPG" gives "jpg" and
        // a name without a dot gives an empty string.
        val extension = file.extension.lowercase(Locale.ROOT)
        return extension in imageExtensions || extension in videoExtensions
    }

    /**
     * 判断 MIME 类型是否为图片
     */
    fun isImage(mimeType: String): Boolean = mimeType.startsWith("image/")

    /**
     * 判断 MIME 类型是否为视频
     */
    fun isVideo(mimeType: String): Boolean = mimeType.startsWith("video/")

    /**
     * 获取文件的 MIME 类型
     */
    fun getMimeType(file: File): String {
        val extension = file.extension.lowercase(Locale.ROOT)
        return when {
            // The type is built directly from the extension, so "mov" becomes "video/mov" and
            // "jpg" becomes "image/jpg".
            extension in imageExtensions -> "image/$extension"
            extension in videoExtensions -> "video/$extension"
            else -> {
                // Other extensions fall back to the platform table, then to the generic binary
                // type.
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension)
                    ?: "application/octet-stream"
            }
        }
    }

    /**
     * 根据文件名的扩展名获取 MIME 类型
     */
    fun getMimeTypeFromFileName(fileName: String): String {
        // With no dot the default "" is used, which matches neither set; unlike getMimeType this
        // never consults MimeTypeMap.
        val extension = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)
        return when {
            extension in imageExtensions -> "image/$extension"
            extension in videoExtensions -> "video/$extension"
            else -> "application/octet-stream"
        }
    }
}
