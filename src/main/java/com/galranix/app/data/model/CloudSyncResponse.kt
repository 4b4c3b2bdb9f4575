/*
 * Carries a cloud sync reply: file and tag records, strings naming files to delete, counts and two
 * times.
 */
package com.galranix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only success lacks a default, so decoding needs it; absent lists decode as null, absent flags as
 * false and absent numbers as zero.
 */
@Serializable
data class CloudSyncResponse(
    val success: Boolean,
    val errMsg: String? = null,
    val needRestore: Boolean = false,
    val filesToUpload: List<CloudFileRecord>? = null,
    val filesToDelete: List<String>? = null,
    val cloudFiles: List<CloudFileRecord>? = null,
    val cloudTags: List<CloudTagRecord>? = null,
    val fileCount: Int = 0,
    val tagCount: Int = 0,
    val lastUpdateTime: Long = 0,
    val syncTime: Long = 0
)
