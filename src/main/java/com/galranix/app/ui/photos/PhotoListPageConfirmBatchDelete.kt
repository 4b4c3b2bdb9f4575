package com.galranix.app.ui.photos

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

internal suspend fun confirmBatchDelete(context: Context, selectionState: SelectionState<ImportedFile>?, pendingDeleteFiles: MutableState<List<ImportedFile>>, refreshTrigger: MutableState<Int>) {
    try {
        val db = AppDatabase.getInstance(context)
        
        // 逐个删除文件，并一并清理其标签关联数据
        pendingDeleteFiles.value.forEach { file ->
            // 1. 先清理标签关联
            db.fileTagDao().deleteByFileHash(file.hash)
            // 2. 再删除文件记录
            db.fileDao().deleteByHash(file.hash)
        }
        // Count comes from the pending list, which is still intact here.
        Toast.makeText(context, "已删除 ${pendingDeleteFiles.value.size} 张照片", Toast.LENGTH_SHORT).show()
        // Selection mode ends only after a successful delete; null skips it.
        selectionState?.deactivate()
        // 删除成功后刷新列表
        refreshTrigger.value++
    } catch (e: Exception) {
        Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    // Runs after both success and failure, so the pending list is always emptied and the confirm
    // state closes either way.
    pendingDeleteFiles.value = emptyList()
}
