/*
 * Reads a capture timestamp, in epoch milliseconds, from an image or video given as a File or a
 * content Uri, and returns null when none can be found. The MIME type prefix routes each public
 * call to an EXIF reader for images or a MediaMetadataRetriever reader for videos. Both image
 * paths take the first non-empty of three EXIF date tags and share one parser, and both video
 * paths share another. Exceptions thrown while reading or parsing are caught and become null. Two
 * small helpers supply a file's modification time and the current time.
 */
package com.galranix.app.utils

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MediaMetadataExtractor {

    /**
     * 从文件中提取媒体元数据（拍摄时间）

     * @param file 文件对象
     * @param contentType 文件MIME类型
     * @return 毫秒级时间戳，无法获取时返回null
     */
    fun extractTakenTime(
        file: File,
        contentType: String?
    ): Long? {
        // Only the MIME prefix is checked, never the file extension, so a null or non-media
        // content type such as "application/pdf" yields null without touching the file.
        return when {
            contentType?.startsWith("image/") == true -> extractFromImageFile(file)
            contentType?.startsWith("video/") == true -> extractFromVideoFile(file)
            else -> null
        }
    }

    /**
     * 从Uri中提取媒体元数据
     *
     * @param context Context对象
     * @param uri 文件Uri
     * @param contentType 文件MIME类型
     * @return 毫秒级时间戳，无法获取时返回null
     */
    fun extractTakenTimeFromUri(
        context: Context,
        uri: Uri,
        contentType: String?
    ): Long? {
        return when {
            contentType?.startsWith("image/") == true -> extractFromImageUri(context.contentResolver, uri)
            contentType?.startsWith("video/") == true -> extractFromVideoUri(context, uri)
            else -> null
        }
    }

    /**
     * 从图片文件提取EXIF拍摄时间
     */
    private fun extractFromImageFile(file: File): Long? {
        return try {
            // Opening by path can throw for a missing or unreadable file; the catch below turns
            // that into null.
            val exif = ExifInterface(file.absolutePath)
            // 取第一个非空的时间属性
            val dateTimeString = listOf(
                exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED),
                exif.getAttribute(ExifInterface.TAG_DATETIME)
            ).firstOrNull { !it.isNullOrEmpty() }

            DebugLogger.log("MediaMetadataExtractor", "EXIF DateTime: $dateTimeString")

            // Null when none of the three tags is present; otherwise the tag value goes to the
            // shared EXIF parser.
            dateTimeString?.takeIf { it.isNotEmpty() }?.let {
                parseExifDateTimeImproved(it)
            }
        } catch (e: Exception) {
            DebugLogger.log("MediaMetadataExtractor", "EXIF 读取失败: ${e.message}")
            null
        }
    }

    /**
     * 从图片Uri提取EXIF拍摄时间
     */
    private fun extractFromImageUri(contentResolver: ContentResolver, uri: Uri): Long? {
        return try {
            // A null stream from the resolver makes the whole result null, and use closes the
            // stream once the EXIF block has been read.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                // 取第一个非空的时间属性
                val dateTimeString = listOf(
                    exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                    exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED),
                    exif.getAttribute(ExifInterface.TAG_DATETIME)
                ).firstOrNull { !it.isNullOrEmpty() }

                DebugLogger.log("MediaMetadataExtractor", "URI EXIF DateTime: $dateTimeString")

                dateTimeString?.takeIf { it.isNotEmpty() }?.let {
                    parseExifDateTimeImproved(it)
                }
            }
        } catch (e: Exception) {
            DebugLogger.log("MediaMetadataExtractor", "URI EXIF 读取失败: ${e.message}")
            null
        }
    }

    /**
     * 解析EXIF时间字符串（改进版，支持多种格式）
     * EXIF标准格式: yyyy:MM:dd HH:mm:ss
     * 也兼容常见变体
     */
    private fun parseExifDateTimeImproved(dateTime: String): Long? {
        // The first attempt parses a hyphen-normalised copy; if that throws, the original string
        // is retried against several patterns.
        return try {
            // 将所有冒号替换为连字符
            val normalizedDateTime = dateTime.replace(":", "-")

            // No time zone is set, so EXIF times are read in the device's default zone, unlike the
            // UTC video parser.
            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            )
            dateFormat.parse(normalizedDateTime)?.time
        } catch (e: Exception) {
            // 尝试其他格式
            try {
                val formats = listOf(
                    "yyyy:MM:dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy/MM/dd HH:mm:ss"
                )

                // Patterns are tried in order; the return inside the try exits on the first one
                // that parses, e.g. "2023/05/10 12:00:00" fails the first two and succeeds with
                // the slash pattern.
                for (format in formats) {
                    try {
                        val sdf = SimpleDateFormat(format, Locale.getDefault())
                        return sdf.parse(dateTime)?.time
                    } catch (_: Exception) {
                        continue
                    }
                }
                // Reached only when every pattern threw.
                null
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun extractFromVideoFile(file: File): Long? {
        return try {
            // use releases the retriever when the block ends, including when setDataSource or
            // extraction throws.
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(file.absolutePath)

                // 尝试获取拍摄时间
                var creationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                if (creationTime.isNullOrEmpty()) {
                    creationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
                }

                // A null value gives null directly; an empty string reaches the parser, where both
                // patterns throw, so it also ends as null.
                creationTime?.let { parseVideoDateTime(it) }
            }
        } catch (e: Exception) {
            // Failures here go to the stack trace rather than DebugLogger, and the caller just
            // gets null.
            e.printStackTrace()
            null
        }
    }

    /**
     * 从视频Uri提取拍摄时间
     */
    private fun extractFromVideoUri(context: Context, uri: Uri): Long? {
        return try {
            // The Context-based setDataSource resolves the Uri through the app's content resolver,
            // so no file path is needed.
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, uri)

                // 尝试获取拍摄时间
                var creationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                if (creationTime.isNullOrEmpty()) {
                    creationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
                }

                creationTime?.let { parseVideoDateTime(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 解析EXIF时间字符串
     */
    private fun parseExifDateTime(dateTime: String): Long? {
        return try {
            // 将所有冒号替换为连字符后按 "yyyy-MM-dd HH:mm:ss" 解析
            val normalizedDateTime = dateTime.replace(":", "-")

            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            )
            dateFormat.parse(normalizedDateTime)?.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 获取文件修改时间
     */
    fun getFileModifiedTime(file: File): Long {
        // File.lastModified returns 0 when the file does not exist or cannot be read, not null.
        return file.lastModified()
    }

    /**
     * 获取当前时间
     */
    fun getCurrentTime(): Long {
        // Wall-clock time, so it can move if the device clock is changed.
        return System.currentTimeMillis()
    }

    /**
     * 解析视频时间字符串
     * 视频元数据可能有不同格式，尝试多种解析方式
     */
    private fun parseVideoDateTime(dateTime: String): Long? {
        // The time is UTC. parse reads from the start and ignores what follows the seconds, so
        // both "20230510T120000Z" and "20230510T120000.000Z" are read.
        return try {
            // 常见格式: "yyyyMMdd'T'HHmmss.SSS'Z'"
            val dateFormat = SimpleDateFormat(
                "yyyyMMdd'T'HHmmss",
                Locale.getDefault()
            ).apply { timeZone = TimeZone.getTimeZone("UTC") }
            dateFormat.parse(dateTime)?.time
        } catch (_: Exception) {
            // The fallback uses the device's default time zone, so "2023-05-10 12:00:00" is read
            // as local time rather than UTC.
            try {
                // 尝试其他格式
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .parse(dateTime)
                    ?.time
            } catch (_: Exception) {
                null
            }
        }
    }
}
