package com.galranix.app.data.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can travel in Bundles; tags is mutable, and changing it alters equals and
 * hashCode.
 */
@Parcelize
data class ImportedFile(
    val hash: String,
    val name: String,
    val path: String,
    val size: Long,
    val mimeType: String,
    val thumbnailPath: String?, // 缩略图路径
    val importTime: Long,
    val lastModifiedTime: Long,
    val takenTime: Long = 0, // 拍摄时间，0 表示未获取到
    val isVideo: Boolean = false,
    var tags: String? = null
) : Parcelable
