package com.galranix.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 同步历史记录实体
 * 记录每次同步的详细信息
 */
@Entity(tableName = "sync_records")
data class SyncRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val unionId: String,                      // 用户ID
    val syncType: String,                     // 同步类型
    val direction: String,                    // 同步方向
    @ColumnInfo(name = "createdAt")
    val syncTime: Long = System.currentTimeMillis(),
    val fileCount: Int,                       // 同步文件数
    val tagCount: Int,                        // 同步标签数
    val success: Boolean,                     // 是否成功
    val errorMsg: String? = null,             // 错误信息
    val durationMs: Long = 0,                 // 耗时(毫秒)
    val status: String = if (success) "success" else "failed"
)
