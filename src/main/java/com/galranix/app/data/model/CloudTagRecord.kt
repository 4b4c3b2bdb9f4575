/*
 * Holds one tag's id, name, color and preset flag for kotlinx serialization.
 */
package com.galranix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudTagRecord(
    val tagId: String,
    val tagName: String,
    val tagColor: String,
    val isPreset: Boolean
)
