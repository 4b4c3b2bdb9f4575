/*
 * Removes a photo's tag rows and file row by hash, then sets a refresh result on the hosting
 * activity and calls onBack; failures show a toast instead.
 */
package com.galranix.app.ui.photos

import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile

suspend fun deletePhoto(
    context: android.content.Context,
    currentPhoto: ImportedFile,
    onBack: () -> Unit
) {
    try {
        val db = AppDatabase.getInstance(context)
        db.fileTagDao().deleteByFileHash(currentPhoto.hash)
        db.fileDao().deleteByHash(currentPhoto.hash)
    } catch (e: Exception) {
        android.widget.Toast.makeText(
            context,
            "删除失败: ${e.message}",
            android.widget.Toast.LENGTH_SHORT
        ).show()
        // Returning skips the success toast, result and onBack, so the screen stays open.
        return
    }

    try {
        android.widget.Toast.makeText(context, "已删除照片", android.widget.Toast.LENGTH_SHORT).show()
        // Tell the launching activity to refresh its list
        val intent = android.content.Intent().apply { putExtra("filter_type", "refresh_delete") }
        // Non-activity contexts skip setResult but still call onBack.
        val activity = context as? androidx.activity.ComponentActivity
        activity?.setResult(android.app.Activity.RESULT_OK, intent)
        onBack()
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "删除失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
