package com.galranix.app.data.model

import java.io.Serializable

/**
 * 文件信息实体（不可变）
 */
data class FileInfo(
    val name: String,          // 文件名
    val path: String,          // 文件路径
    val size: Long,            // 文件大小
    val hash: String,          // 文件哈希
    val mimeType: String,      // MIME 类型
    val reason: String = ""    // 过滤原因（重复/失败）
) : Serializable
