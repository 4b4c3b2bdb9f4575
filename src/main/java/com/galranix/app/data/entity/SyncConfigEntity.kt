package com.galranix.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 同步配置实体
 * 存储同步相关的配置和状态
 */
@Entity(tableName = "sync_config")
data class SyncConfigEntity(
    @PrimaryKey
    val unionId: String,                      // 用户唯一ID
    val deviceId: String,                     // 设备ID
    val autoSyncEnabled: Boolean = true,      // 是否自动同步
    val lastSyncTime: Long = 0,               // 上次同步时间
    val lastSyncVersion: Int = 0,             // 上次处理的云端版本
    @ColumnInfo(name = "cloudFileCount")
    val lastCloudFileCount: Int = 0,          // 上次同步时云端文件数
    @ColumnInfo(name = "cloudTagCount")
    val lastCloudTagCount: Int = 0,           // 上次同步时云端标签数
    @ColumnInfo(name = "cloudUpdateTime")
    val lastCloudUpdateTime: Long = 0,        // 上次同步时云端更新时间
    @ColumnInfo(name = "consecutiveSkipCount")
    val skipConflictCount: Int = 0,           // 跳过冲突计数
    val updatedAt: Long = System.currentTimeMillis()
)
