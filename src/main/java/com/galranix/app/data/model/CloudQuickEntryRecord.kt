package com.galranix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 快捷入口在云端的一条记录。
 */
@Serializable
data class CloudQuickEntryRecord(
    val position: Int,
    val name: String,
    val pendingTags: String,
    val color: String,
    val isDefault: Boolean
)
