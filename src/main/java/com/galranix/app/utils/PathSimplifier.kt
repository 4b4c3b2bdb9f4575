/*
 * Turns real storage paths and raw file names into short strings for display. Phone paths are
 * matched against a fixed list of known folder prefixes, then against the external storage root.
 * USB paths are built by plain concatenation, and file names are URL-decoded when possible.
 */
package com.galranix.app.utils

import java.net.URLDecoder

/**
 * 路径简化工具类
 * 将真实路径转换为简化的显示名称
 */
object PathSimplifier {

    /**
     * The first matching prefix wins, e.g. "/storage/emulated/0/DCIM/Camera/a.jpg" becomes
     * "手机/DCIM/Camera/a.jpg".
     */
    private val PHONE_PATH_MAPPINGS = listOf(
        "/storage/emulated/0/DCIM" to "手机/DCIM",
        "/storage/emulated/0/Download" to "手机/download",
        "/storage/emulated/0/Documents" to "手机/文档",
        "/storage/emulated/0/Pictures" to "手机/图片",
        "/storage/emulated/0/Movies" to "手机/视频",
        "/storage/emulated/0/Music" to "手机/音乐",
        "/storage/emulated/0/Android/data/com.galranix.app/files" to "手机/应用私有目录"
    )

    private const val EXTERNAL_STORAGE = "/storage/emulated/0"

    /**
     * 简化手机路径
     * @param absolutePath 真实绝对路径
     * @return 简化后的路径名
     */
    fun simplifyPhonePath(absolutePath: String): String {
        PHONE_PATH_MAPPINGS.forEach { (realPath, simplifiedName) ->
            if (absolutePath.startsWith(realPath)) {
                // This return leaves simplifyPhonePath itself, not just the forEach lambda, so
                // later mappings are skipped.
                return simplifiedName + absolutePath.removePrefix(realPath)
            }
        }
        // 外部存储中未匹配到具体目录时，将外部存储前缀替换为"手机"
        if (absolutePath.startsWith(EXTERNAL_STORAGE)) {
            // For example, "/storage/emulated/0/Alarms" becomes "手机/Alarms", and the bare root
            // becomes "手机".
            return "手机" + absolutePath.removePrefix(EXTERNAL_STORAGE).let { 
                if (it.isEmpty()) "" else it 
            }
        }
        // Paths outside external storage are shown unchanged.
        return absolutePath
    }

    /**
     * 简化USB路径（直接使用自定义名称）
     * @param usbRootName USB根目录名称
     * @param relativePath 相对于USB根目录的相对路径
     * @return 简化后的路径
     */
    fun simplifyUsbPath(usbRootName: String, relativePath: String): String {
        // No separator is inserted between the two parts.
        return usbRootName + relativePath
    }

    /**
     * 获取文件的友好名称（处理URL编码等问题）
     * @param fileName 原始文件名
     * @return 友好文件名
     */
    fun getFriendlyFileName(fileName: String): String {
        // Decoding turns "%2B" into "+" and "+" into a space; a malformed escape such as a lone
        // "%" throws, and the original name is kept.
        return try {
            // 尝试解码可能的URL编码文件名
            URLDecoder.decode(fileName, "UTF-8")
        } catch (e: Exception) {
            fileName
        }
    }
}
