/*
 * Serializable sync payload: unionId, device id, last sync time, and optional file, deleted-hash
 * and tag lists.
 */
package com.galranix.app.data.model

import kotlinx.serialization.Serializable

/**
 * The three lists default to null, so callers may leave any of them out.
 */
@Serializable
data class CloudSyncRequest(
    val unionId: String,
    val deviceId: String,
    val lastSyncTime: Long,
    val files: List<CloudFileRecord>? = null,
    val deletedHashes: List<String>? = null,
    val tags: List<CloudTagRecord>? = null
)
