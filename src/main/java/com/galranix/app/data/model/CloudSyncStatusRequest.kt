package com.galranix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 云端同步 - 用户同步状态请求
 */
@Serializable
data class CloudSyncStatusRequest(
    val unionId: String
)
