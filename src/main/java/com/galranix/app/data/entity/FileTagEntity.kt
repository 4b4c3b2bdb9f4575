package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row links one fileHash to one tagId; id 0 lets Room generate the key.
 */
@Entity(tableName = "file_tags")
data class FileTagEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val fileHash: String,
    val tagId: Long
)
