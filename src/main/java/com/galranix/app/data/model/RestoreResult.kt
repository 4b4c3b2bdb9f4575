/*
 * The outcome of a restore: a success flag, file counts per category and an optional error
 * message.
 */
package com.galranix.app.data.model

data class RestoreResult(
    val success: Boolean,
    val successCount: Int = 0,
    val skipCount: Int = 0,
    val failedCount: Int = 0,
    val errorMessage: String? = null,
    // 只有备份记录（JSON）而U盘上没有媒体文件、已记为缺失的文件数
    val missingCount: Int = 0
)
