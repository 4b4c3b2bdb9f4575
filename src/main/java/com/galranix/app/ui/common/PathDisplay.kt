/*
 * Turns a file location into a short "source/directory" label and shows it after a small folder
 * icon in one row. PathDisplay labels a MediaFile by its originalPath through
 * extractDisplayPathFromMediaFile, and PathDisplayByFullPath labels a filesystem path through
 * extractDisplayPath, which hands phone paths to getPhoneDisplayDirectory. The source string picks
 * the U盘 or 手机 prefix, but the two extractors resolve "auto" differently. Both extractors catch
 * any exception and return a fixed label instead of throwing.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.data.model.MediaFile
import java.io.File

/**
 * 路径显示组件
 * 根据媒体文件信息智能显示目录路径，支持手机/U盘的不同显示规则
 */
@Composable
fun PathDisplay(
    file: MediaFile,
    source: String = "auto",
    modifier: Modifier = Modifier,
    maxLines: Int = 1
) {
    // The label is recomputed on every recomposition, since nothing caches it.
    val displayPath = extractDisplayPathFromMediaFile(file, source)
    
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative and has no content description, so screen readers announce only
        // the label.
        Icon(
            Icons.Default.Folder,
            contentDescription = null,
            modifier = Modifier.width(14.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(4.dp))
        // With softWrap off, a label longer than maxLines allows is cut at the end with an
        // ellipsis.
        Text(
            text = displayPath,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = maxLines
        )
    }
}

/**
 * 从MediaFile中提取显示路径
 * 基于MediaFile的originalPath进行路径转换
 */
fun extractDisplayPathFromMediaFile(file: MediaFile, source: String = "auto"): String {
    return try {
        val originalPath = file.originalPath
        
        // 从originalPath中提取目录部分
        val pathParts = originalPath.split("/").filter { it.isNotEmpty() }
        
        if (pathParts.isEmpty()) {
            // A path such as "" or "/" splits into no parts; here "auto" and "usb" both give the
            // U盘 prefix and any other value gives 手机.
            return "${if (source == "auto") "U盘" else if (source == "usb") "U盘" else "手机"}/根目录"
        }
        
        // 如果路径是具体文件，去掉文件名，只保留目录部分
        val dirParts = if (pathParts.size > 1) pathParts.dropLast(1) else emptyList()
        
        // 根据source参数判断是U盘还是手机
        val actualSource = if (source == "auto") "usb" else source // 默认U盘
        // "auto" counts as USB here, so only an explicit value other than "usb", such as "phone",
        // gives the 手机 prefix.
        val sourcePrefix = if (actualSource == "usb") "U盘" else "手机"
        
        // The last part is always dropped as a file name, so "a.jpg" alone gives "U盘/根目录", while
        // "/DCIM/Cam/a.jpg" gives "U盘/DCIM/Cam" under "auto".
        if (dirParts.isEmpty()) {
            return "$sourcePrefix/根目录"
        }
        
        "$sourcePrefix/${dirParts.joinToString("/")}"
        
    } catch (e: Exception) {
        "U盘/未知目录"
    }
}

/**
 * 根据文件的完整路径提取显示路径
 */
@Composable
fun PathDisplayByFullPath(
    fullPath: String,
    source: String = "auto",  // "phone", "usb", "auto"
    modifier: Modifier = Modifier,
    maxLines: Int = 1
) {
    val displayPath = extractDisplayPath(fullPath, source)
    
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Folder,
            contentDescription = null,
            modifier = Modifier.width(14.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = displayPath,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = maxLines
        )
    }
}

/**
 * 从完整路径提取显示路径
 * @param fullPath 完整文件路径
 * @param source 路径来源
 */
fun extractDisplayPath(fullPath: String, source: String = "auto"): String {
    return try {
        val file = File(fullPath)
        // A bare name with no separator has no parent, so it returns "根目录" with no source prefix.
        val parentDir = file.parentFile ?: return "根目录"
        val absolutePath = parentDir.absolutePath
        
        // 根据路径内容判断是手机还是U盘
        val isPhonePath = if (source == "auto") {
            // 如果路径包含otg_temp，则为U盘，否则为手机文件
            !absolutePath.contains("otg_temp")
        } else {
            // With an explicit source, only "usb" means USB; "phone" and any other value mean
            // phone.
            source != "usb"
        }
        
        // 获取源前缀
        val sourcePrefix = if (isPhonePath) "手机" else "U盘"
        
        // 提取有意义的路径部分
        if (isPhonePath) {
            // 手机文件显示规则
            val displayDir = getPhoneDisplayDirectory(absolutePath)
            "$sourcePrefix/$displayDir"
        } else {
            // U盘文件显示规则 - 移除otg_temp前缀，保留相对路径
            val pathParts = absolutePath.split(File.separator)
            // The earlier contains check matches "otg_temp" anywhere in the path, but this needs a
            // whole segment, so a segment like "x_otg_temp" gives -1 and falls through to the
            // parent-name branch.
            val otgTempIndex = pathParts.lastIndexOf("otg_temp")
            
            // For ".../otg_temp/Photos/2020" the parts after the marker give "U盘/Photos/2020"; if
            // "otg_temp" is itself the last segment, the result is "U盘/otg_temp".
            if (otgTempIndex >= 0 && otgTempIndex + 1 < pathParts.size) {
                // 从otg_temp之后开始构建相对路径
                val relativePath = pathParts.drop(otgTempIndex + 1).joinToString("/")
                if (relativePath.isNotEmpty()) {
                    "$sourcePrefix/$relativePath"
                } else {
                    "$sourcePrefix/根目录"
                }
            } else {
                "$sourcePrefix/${parentDir.name}"
            }
        }
    } catch (e: Exception) {
        "未知目录"
    }
}

/**
 * 获取手机文件的显示目录
 */
private fun getPhoneDisplayDirectory(absolutePath: String): String {
    val lowerPath = absolutePath.lowercase()
    
    // The first matching keyword wins, matched as a substring anywhere in the path and ignoring
    // case, so ".../DCIM/Camera" gives "DCIM" because dcim is checked before camera.
    return when {
        lowerPath.contains("dcim") -> "DCIM"
        lowerPath.contains("camera") -> "相机"
        lowerPath.contains("pictures") -> "Pictures"
        lowerPath.contains("download") -> "Download"
        lowerPath.contains("documents") -> "Documents"
        lowerPath.contains("movies") -> "Movies"
        lowerPath.contains("music") -> "Music"
        lowerPath.contains("android") -> "Android"
        else -> {
            // 取最后一级目录
            val lastDir = absolutePath.split(File.separator).lastOrNull()
            // With no keyword match, the last directory name is used, but a blank name, "files" or
            // "data" gives "其他".
            if (lastDir != null && lastDir.isNotBlank() && lastDir != "files" && lastDir != "data") {
                lastDir
            } else {
                "其他"
            }
        }
    }
}
