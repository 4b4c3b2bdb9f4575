package com.galranix.app.data.model

/**
 * Counts default to zero, so a failure can carry just errorMessage.
 */
data class RestoreResult(
    val success: Boolean,
    val successCount: Int = 0,
    val skipCount: Int = 0,
    val failedCount: Int = 0,
    val errorMessage: String? = null
)
