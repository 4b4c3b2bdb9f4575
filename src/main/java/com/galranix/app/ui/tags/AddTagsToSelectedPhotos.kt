/*
 * Tags the selected photos through the view model; on success it reports the count, bumps the
 * refresh counter, leaves selection mode and searches for the new tags, otherwise it only shows a
 * failure message.
 */
package com.galranix.app.ui.tags

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/**
 * 为选中的照片添加标签并刷新列表
 */
internal suspend fun runAddTags(
    currentPhotos: List<ImportedFile>,
    viewModel: TagsViewModel,
    tagNames: List<String>,
    context: Context,
    selectionState: SelectionState<ImportedFile>,
    refreshTrigger: MutableState<Int>
) {
    // Only photos in currentPhotos are checked, so selected items outside this list are not
    // tagged.
    val selectedFileHashes = currentPhotos
        .filter { selectionState.isSelected(it.hash) }
        .map { it.hash }

    val success = viewModel.addTagsToFiles(selectedFileHashes, tagNames)

    if (success) {
        Toast.makeText(context, "已为 ${selectedFileHashes.size} 张照片添加标签", Toast.LENGTH_SHORT).show()
        // Changing the value notifies whatever reads refreshTrigger.
        refreshTrigger.value += 1
        selectionState.deactivate()
        // Names ["a", "b"] give "tag:a,b"; a single name "a" gives "tag:a".
        val searchQuery = if (tagNames.size == 1) "tag:${tagNames[0]}" else "tag:${tagNames.joinToString(",")}"
        viewModel.executeSearch(searchQuery)
    } else {
        Toast.makeText(context, "添加标签失败", Toast.LENGTH_SHORT).show()
    }
}
