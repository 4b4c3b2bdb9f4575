/*
 * Groups the files from one import into success, duplicate and failed lists; each count is
 * recomputed from its list's size on every read rather than stored.
 */
package com.galranix.app.data.model

import java.io.Serializable

/**
 * 导入结果实体（不可变）
 */
data class ImportResult(
    val successList: List<FileInfo>,     // 成功导入的文件列表
    val duplicateList: List<FileInfo>,   // 重复跳过的文件列表
    val failedList: List<FileInfo>       // 失败的文件列表
) : Serializable {
    
    val successCount: Int get() = successList.size
    val duplicateCount: Int get() = duplicateList.size
    val failedCount: Int get() = failedList.size
    /**
     * Adds the three list sizes, so 3 successes, 1 duplicate and 2 failures give 6.
     */
    val totalCount: Int get() = successList.size + duplicateList.size + failedList.size
}
