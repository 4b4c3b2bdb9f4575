package com.galranix.app.data.model

/**
 * 备份统计数据类
 */
data class BackupStatistics(
    val totalFiles: Int = 0,
    val totalSize: Long = 0,
    val imageCount: Int = 0,
    val videoCount: Int = 0,
    val backedUpCount: Int = 0,
    val needBackupCount: Int = 0
)
