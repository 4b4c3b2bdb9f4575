/*
 * Deletes every pending file's tag rows and then its file row by hash, toasts the count, ends
 * selection and bumps the refresh counter; a caught exception shows the error in a toast instead.
 */
package com.galranix.app.ui.tags

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * Confirms batch deletion of pending files — removes from database and clears selection state.
 * The pending list is emptied whether deletion succeeds or fails.
 */
internal suspend fun runBatchDelete(
    context: Context,
    selectionState: SelectionState<ImportedFile>,
    pendingDeleteFiles: MutableState<List<ImportedFile>>,
    refreshTrigger: MutableState<Int>
) {
    try {
        val db = AppDatabase.getInstance(context)
        pendingDeleteFiles.value.forEach { file ->
            db.fileTagDao().deleteByFileHash(file.hash)
            // The file row goes after its tag rows for the same hash.
            db.fileDao().deleteByHash(file.hash)
        }
        Toast.makeText(
            context,
            "已删除 ${pendingDeleteFiles.value.size} 张照片",
            Toast.LENGTH_SHORT
        ).show()
        selectionState.deactivate()
        // A change such as 3 to 4 lets observers of this state reload.
        refreshTrigger.value++
    } catch (e: Exception) {
        Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    // This runs after success and after a caught failure, even if the failure came partway through
    // the loop.
    pendingDeleteFiles.value = emptyList()
}
