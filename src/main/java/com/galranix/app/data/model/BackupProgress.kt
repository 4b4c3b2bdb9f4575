package com.galranix.app.data.model

/**
 * Reports backup progress: current item of total, file name, percentage.
 */
data class BackupProgress(
    val current: Int,
    val total: Int,
    val fileName: String,
    val percentage: Int
)
