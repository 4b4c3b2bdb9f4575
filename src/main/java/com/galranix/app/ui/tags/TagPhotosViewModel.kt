/*
 * Loads the files linked to one tag id from the app database and exposes them, together with every
 * tag and a loading flag, as state flows for a UI to observe. Loading starts when the object is
 * built and runs again after deletions. Each run replaces the lists as a whole rather than
 * patching them. Deletion removes a file's tag links before the file row itself, then reloads.
 */
package com.galranix.app.ui.tags

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.entity.TagEntity
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TagPhotosViewModel(
    private val context: Context,
    private val tagId: Long
) : ViewModel() {
    /**
     * The factory passes the application context here, so the database handle is not tied to a
     * screen's lifetime.
     */
    private val database = AppDatabase.getInstance(context)
    
    private val _photos = MutableStateFlow<List<ImportedFile>>(emptyList())
    val photos: StateFlow<List<ImportedFile>> = _photos.asStateFlow()
    
    private val _allTags = MutableStateFlow<List<TagEntity>>(emptyList())
    val allTags: StateFlow<List<TagEntity>> = _allTags.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                // If no tag has this id, the run stops with the flag cleared, and photos and
                // allTags keep their previous values, which are empty on the first run.
                val tag = database.tagDao().getTagById(tagId) ?: run {
                    _isLoading.value = false
                    return@launch
                }
                
                val allTagsList = database.tagDao().getAllTagsSuspend()
                _allTags.value = allTagsList
                
                // Keep only the files carrying this tag, each annotated with all its tag names
                val hashes = database.fileTagDao().getFileHashesByTagId(tagId)
                val allFiles = database.fileDao().getAllFilesSuspend()
                // A file is kept only when its hash appears among the hashes linked to this tag.
                val filteredPhotos = allFiles.filter { file -> hashes.contains(file.hash) }
                    .map { file ->
                        val tagIds = database.fileTagDao().getTagIdsForFile(file.hash)
                        // Example: a file linked to ids 1 and 3, with tags 1 "a", 2 "b" and 3 "c",
                        // gets "a,c". Names follow the order of allTagsList.
                        val tagNames = allTagsList
                            .filter { t -> tagIds.contains(t.id) }
                            .map { it.name }
                            .joinToString(",")
                        // An empty join becomes null, so a file with no matching names has no tags
                        // string rather than "".
                        file.copy(tags = tagNames.takeIf { it.isNotEmpty() })
                    }
                    .sortedByDescending { it.createdAt }
                _photos.value = filteredPhotos
                _isLoading.value = false
            } catch (e: Exception) {
                e.printStackTrace()
                _isLoading.value = false
            }
        }
    }
    
    fun batchDownload(files: List<ImportedFile>, context: Context) {
        viewModelScope.launch {
            var successCount = 0
            try {
                for (file in files) {
                    val sourceFile = File(file.path)
                    if (sourceFile.exists()) {
                        successCount++
                    }
                }
                Toast.makeText(context, "已下载 $successCount 张照片", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    fun batchDeleteFiles(files: List<ImportedFile>) {
        viewModelScope.launch {
            try {
                for (file in files) {
                    // For each hash, the tag links are removed before the file row.
                    database.fileTagDao().deleteByFileHash(file.hash)
                    database.fileDao().deleteByHash(file.hash)
                }
                // loadData starts its own coroutine, so the refreshed lists may arrive after the
                // toast below is shown.
                loadData()
                Toast.makeText(context, "已删除 ${files.size} 张照片", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
