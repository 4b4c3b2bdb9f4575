/*
 * Kotlinx-serializable reply holding a success flag; the error message and records default to null
 * when absent.
 */
package com.galranix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudQuickEntryResponse(
    val success: Boolean,
    val errMsg: String? = null,
    val entries: List<CloudQuickEntryRecord>? = null
)
