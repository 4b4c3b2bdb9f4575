package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 首页快捷入口，按位置（0-7）存储
 */
@Entity(tableName = "quick_entries")
data class QuickEntryEntity(
    @PrimaryKey
    val position: Int,
    val name: String,
    val pendingTags: String,  // 逗号分隔的预置标签
    val color: String,        // #RRGGBB
    val isDefault: Boolean = false
)
