/*
 * Room table of tags in which the unique index on name makes a second tag with an existing name
 * conflict on insert; the type column is filled from isPreset unless given.
 */
package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 标签实体
 */
@Entity(
    tableName = "tags",
    indices = [Index(
        value = ["name"],
        unique = true
    )]
)
/**
 * copy(isPreset = true) keeps the old tagType, because copy passes the current value instead of
 * recomputing the default.
 */
data class TagEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val color: String,                   // 颜色值
    val isPreset: Boolean = false,       // 是否预设标签
    val useCount: Int = 0,               // 使用次数
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val displayOrder: Int = 0,
    val tagType: String = if (isPreset) TYPE_PRESET else TYPE_CUSTOM
) {
    /**
     * Stored strings for tagType.
     */
    companion object {
        const val TYPE_PRESET = "preset"
        const val TYPE_CUSTOM = "custom"
    }
}
