package com.galranix.app.ui.common

import com.galranix.app.utils.UnifiedImportManager
import java.io.Serializable

/**
 * 导入结果的可序列化摘要，经 Intent 的 "import_result" 传给 ImportResultActivity
 */
data class SimplifiedImportResult(
    val successCount: Int,
    val duplicateCount: Int,
    val failedCount: Int,
    val totalPoints: Int
) : Serializable {
    constructor(result: UnifiedImportManager.ImportResult) : this(
        successCount = result.successCount,
        duplicateCount = result.duplicateCount,
        failedCount = result.failedCount,
        totalPoints = result.totalPoints
    )
}
