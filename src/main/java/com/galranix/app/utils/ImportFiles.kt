package com.galranix.app.utils

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 批量导入文件
 */
private suspend fun UnifiedImportManager.importFiles(
    items: List<UnifiedImportManager.ImportItem>,
    openId: String?,
    unionId: String?
): UnifiedImportManager.ImportResult = withContext(Dispatchers.IO) {
    val successList = mutableListOf<File>()
    val duplicateList = mutableListOf<UnifiedImportManager.ImportItem>()
    val failedList = mutableListOf<UnifiedImportManager.ImportItem>()
    val recoveredList = mutableListOf<File>()
    var totalPoints = 0

    // Items are imported one at a time, and an exception on one item marks only that item as
    // failed.
    for (item in items) {
        try {
            when (val result = importSingleFile(item, openId, unionId)) {
                is UnifiedImportManager.ImportSingleResult.Success -> {
                    successList.add(result.file)
                    // Only Success adds points. Recovered, Duplicate and Failed results add none.
                    totalPoints += result.pointsEarned
                }
                is UnifiedImportManager.ImportSingleResult.Recovered -> {
                    recoveredList.add(result.file)
                }
                is UnifiedImportManager.ImportSingleResult.Duplicate -> {
                    // Duplicate and Failed lists keep the original ImportItem, while the success
                    // and recovered lists keep the resulting File.
                    duplicateList.add(item)
                }
                is UnifiedImportManager.ImportSingleResult.Failed -> {
                    failedList.add(item)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            failedList.add(item)
        }
    }

    UnifiedImportManager.ImportResult(
        successFiles = successList,
        duplicateFiles = duplicateList,
        failedFiles = failedList,
        recoveredFiles = recoveredList,
        totalPoints = totalPoints
    )
}
