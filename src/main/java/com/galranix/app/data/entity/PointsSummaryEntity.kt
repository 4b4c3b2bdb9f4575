package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 每个用户的积分汇总
 */
@Entity(tableName = "points_summary")
data class PointsSummaryEntity(
    @PrimaryKey
    val openId: String,
    val unionId: String,
    val totalPoints: Int = 0,
    val todayPoints: Int = 0,
    val lastUpdateDate: String,  // yyyy-MM-dd
    val updatedAt: Long = System.currentTimeMillis()
)
