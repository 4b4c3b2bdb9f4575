/*
 * Adds tag names to a photo through the view model and reports the outcome in a short toast. It
 * then reloads the file and its tag links from the database and passes a copy with a comma-joined
 * tag string back to the caller for the same index.
 */
package com.galranix.app.ui.photos

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

suspend fun updatePhotoTags(
    tagsViewModel: TagsViewModel,
    currentPhoto: ImportedFile,
    tagNames: List<String>,
    context: android.content.Context,
    onPhotoUpdated: ((Int, ImportedFile) -> Unit)?,
    currentIndex: Int
) {
    // If this fails, the caller gets no callback and the photo stays as it was.
    val success = tagsViewModel.addTagsToFile(currentPhoto.hash, tagNames)
    if (!success) {
        android.widget.Toast.makeText(context, "添加标签失败", android.widget.Toast.LENGTH_SHORT).show()
        return
    }

    android.widget.Toast.makeText(context, "已添加标签", android.widget.Toast.LENGTH_SHORT).show()

    val db = com.galranix.app.data.database.AppDatabase.getInstance(context)
    val updated = db.fileDao().getByHash(currentPhoto.hash)
    val allTags = db.tagDao().getAllTagsSuspend()
    val fileTagDao = db.fileTagDao()
    val tagIds = fileTagDao.getTagIdsForFile(currentPhoto.hash)
    // The tag string is rebuilt from the file's stored tag links, so it includes tags the file
    // already had. For example, ids {2,5} give "red,sea".
    val tags = allTags.filter { it.id in tagIds }.joinToString(",") { it.name }

    // No linked tags gives null rather than an empty string. If no file is found by the hash, no
    // callback is made.
    val updatedPhoto = updated?.copy(tags = tags.ifEmpty { null })
    if (updatedPhoto != null) {
        onPhotoUpdated?.invoke(currentIndex, updatedPhoto)
    }
}
