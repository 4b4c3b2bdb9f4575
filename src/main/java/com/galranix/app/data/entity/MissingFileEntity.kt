/*
 * Room row, keyed by hash, for a backed-up file whose media is missing; status starts as pending.
 */
package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 备份里记录了、但媒体文件已找不到的文件（status: pending / found）
 */
@Entity(tableName = "missing_files")
data class MissingFileEntity(
    @PrimaryKey
    val hash: String,
    val originalName: String,
    val size: Long = 0,
    val takenTime: Long = 0,
    val status: String = "pending",
    val missingSince: Long = System.currentTimeMillis(),
    val foundTime: Long? = null
) {
    /**
     * Exact string match only; any other status reads as not pending.
     */
    fun isPending(): Boolean = status == "pending"
}
