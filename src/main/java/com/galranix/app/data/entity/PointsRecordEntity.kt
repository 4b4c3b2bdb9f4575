package com.galranix.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 积分流水
 */
@Entity(tableName = "points_records")
data class PointsRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val openId: String,
    val unionId: String,
    @ColumnInfo(name = "action")
    val actionType: String,
    val points: Int,
    val afterPoints: Int,
    val relatedId: String? = null,
    val description: String,
    val createdAt: Long = System.currentTimeMillis()
)
