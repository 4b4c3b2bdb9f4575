/*
 * Holds one backup file's hash, paths, size, type, capture time and optional tags.
 */
package com.galranix.app.data.model

data class BackupItem(
    val hash: String,
    val name: String,
    val path: String,
    val size: Long,
    val mimeType: String,
    val takenTime: Long,
    val tags: String? = null,
    val relativePath: String // 相对路径
)
