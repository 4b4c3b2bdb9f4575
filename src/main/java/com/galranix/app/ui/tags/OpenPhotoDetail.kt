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
internal class OpenPhotoDetail(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile,
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val isSelectionMode: State<Boolean>,
    private val uiState: State<TagsUiState>
) : () -> Unit {
    override fun invoke() {
        // Outside selection mode a tap opens the detail screen; in selection mode the same tap
        // toggles this photo instead.
        if (!isSelectionMode.value) {
            val intent = Intent(context, PhotoDetailActivity::class.java)
            // The list is wrapped in an ArrayList so putExtra can take it as a Serializable.
            intent.putExtra(
                "extra_photos",
                ArrayList(uiState.value.allPhotos) // allPhotos是List<ImportedFile>
            )
            // indexOfFirst gives -1 when the hash is not in allPhotos, and that value is passed on
            // unchanged.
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
