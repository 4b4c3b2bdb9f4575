package com.galranix.app.data.model

/**
 * Summarizes a backup run: success flag, outcome counts, size, optional error.
 */
data class BackupResult(
    val success: Boolean,
    val successCount: Int = 0,
    val skipCount: Int = 0,
    val failedCount: Int = 0,
    val totalSize: Long = 0,
    val errorMessage: String? = null
)
