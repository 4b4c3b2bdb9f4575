/*
 * Kotlinx-serializable payload pairing a union ID and device ID with an optional list of
 * quick-entry records.
 */
package com.galranix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudQuickEntryRequest(
    val unionId: String,
    val deviceId: String,
    val entries: List<CloudQuickEntryRecord>? = null
)
