/*
 * Describes an imported photo or video as a Room row keyed by hash, and is Parcelable so it can be
 * passed between Android components.
 */
package com.galranix.app.data.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * When timestamp is not given it takes takenTime, so it is 0 if the taken time is unknown; tags is
 * the only mutable field.
 */
@Parcelize
@Entity(tableName = "imported_files")
data class ImportedFile(
    @PrimaryKey
    val hash: String,
    val name: String,
    val path: String,
    val size: Long,
    val mimeType: String,
    val thumbnailPath: String?, // 缩略图路径
    val createdAt: Long, // 导入时间
    val updatedAt: Long, // 文件修改时间
    val takenTime: Long = 0, // 拍摄时间，0 表示未获取到
    val isVideo: Boolean = false,
    var tags: String? = null,
    val timestamp: Long = takenTime,
    val photoTag: String? = null
) : Parcelable
