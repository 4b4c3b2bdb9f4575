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
 * 打开照片详情页
 */
internal class OpenPhotoDetailInSection(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile,
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val isSelectionMode: State<Boolean>,
    private val uiState: State<TagsUiState>
) : () -> Unit {
    override fun invoke() {
        // In selection mode a tap only toggles; otherwise it opens the detail screen.
        if (!isSelectionMode.value) {
            val intent = Intent(context, PhotoDetailActivity::class.java)
            // Even from a section, the whole of allPhotos is sent, not just this section's photos.
            intent.putExtra(
                "extra_photos",
                ArrayList(uiState.value.allPhotos)
            )
            // The start index is therefore a position in allPhotos, or -1 if the hash is absent.
            intent.putExtra(
                "extra_start_index",
                uiState.value.allPhotos.indexOfFirst { it.hash == photo.hash }
            )
            detailLauncher.launch(intent)
        } else {
            selectionState.toggle(photo.hash)
        }
    }
}
