package com.galranix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 云端同步 - 用户同步状态响应
 *
 * 包含用户的文件数量等统计信息
 */
@Serializable
data class CloudSyncStatusResponse(
    val success: Boolean,
    val errMsg: String? = null,
    val fileCount: Int = 0,
    val tagCount: Int = 0,
    val quickEntryCount: Int = 0,
    val isExistingUser: Boolean = false,
    val userFirstLoginTime: Long? = null,
    val lastUpdateTime: Long = 0,
    val deviceId: String? = null
)
