package com.galranix.app.ui.tags

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState
import com.galranix.app.ui.photos.PhotoDetailActivity
import com.galranix.app.ui.tags.viewmodel.TagsUiState

/**
 * 从搜索结果中打开照片详情页
 */
internal class OpenPhotoDetailFromResults(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile,
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val isSelectionMode: State<Boolean>,
    private val uiState: State<TagsUiState>
) : () -> Unit {
    override fun invoke() {
        // In selection mode a tap toggles the result instead of opening it.
        if (!isSelectionMode.value) {
            val intent = Intent(context, PhotoDetailActivity::class.java)
            // The list and the index both come from searchResults, so the index points into the
            // list that is sent.
            intent.putExtra(
                "extra_photos",
                ArrayList(uiState.value.searchResults)
            )
            // A hash missing from searchResults gives a start index of -1.
            intent.putExtra(
                "extra_start_index",
                uiState.value.searchResults.indexOfFirst { it.hash == photo.hash }
            )
            detailLauncher.launch(intent)
        } else {
            selectionState.toggle(photo.hash)
        }
    }
}
