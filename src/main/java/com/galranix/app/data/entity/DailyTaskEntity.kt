/*
 * Room row for one user's daily task progress, keyed by date plus openId so each user has at most
 * one row per date, with unionId indexed for lookups.
 */
package com.galranix.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * 每日任务进度实体类
 * 以 (taskDate, openId) 为联合主键，记录每个用户每天的任务完成情况。
 */
@Entity(
    tableName = "daily_tasks",
    primaryKeys = ["date", "openId"],
    indices = [Index(value = ["unionId"])]
)
/**
 * The property taskDate is stored in the column "date", which is the name the primary key uses; a
 * new day starts with zero counters and false flags.
 */
data class DailyTaskEntity(
    @ColumnInfo(name = "date")
    val taskDate: String,           // 日期
    val openId: String,
    val unionId: String,
    val isLogin: Boolean = false,   // 任务1：登录成功
    val importCount: Int = 0,       // 任务2：导入照片次数
    val tagAddCount: Int = 0,       // 任务3：添加标签次数
    val shareCount: Int = 0,        // 任务4：分享文件次数
    val posterCount: Int = 0,       // 任务5：分享卡片次数
    val syncCount: Int = 0,         // 任务6：同步次数
    val allCompleted: Boolean = false // 任务7：全部完成
)
