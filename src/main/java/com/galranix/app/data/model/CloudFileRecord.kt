package com.galranix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 本地文件和云端的映射关系
 */
@Serializable
data class CloudFileRecord(
    val fileHash: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val takenTime: Long,
    val tags: List<String>,
    val backupTime: Long
)
