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
 * Click action for a photo in the search results grid.
 *
 * In selection mode: toggles selection. Otherwise: opens the photo detail activity.
 */
internal class PhotoClickAction(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile,
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val isSelectionMode: State<Boolean>,
    private val uiState: State<TagsUiState>
) : () -> Unit {

    /**
     * Selection mode is read at click time, so one instance switches behaviour without being
     * rebuilt.
     */
    override fun invoke() {
        if (isSelectionMode.value) {
            selectionState.toggle(photo.hash)
        } else {
            val intent = Intent(context, PhotoDetailActivity::class.java).apply {
                // Passes the current search results as an ArrayList extra, so the detail view
                // pages through the whole result set.
                putExtra("extra_photos", ArrayList(uiState.value.searchResults))
                // Matches by hash; indexOfFirst gives -1 if the photo is not among the results.
                val index = uiState.value.searchResults.indexOfFirst { it.hash == photo.hash }
                putExtra("extra_start_index", index)
            }
            detailLauncher.launch(intent)
        }
    }
}
