package com.galranix.app.ui.tags

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.model.TimeSectionWithPhotos
import com.galranix.app.ui.photos.PhotoDetailActivity

/** Click action for a photo in a time section. */
internal class TimeSectionPhotoClickAction(
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val section: TimeSectionWithPhotos
) : (ImportedFile) -> Unit {

    /**
     * The detail view pages through only this time section's photos.
     */
    override fun invoke(photo: ImportedFile) {
        val intent = Intent(context, PhotoDetailActivity::class.java).apply {
            putExtra("extra_photos", ArrayList(section.photos))
            // Matches by hash; a photo absent from section.photos gives index -1.
            val index = section.photos.indexOfFirst { it.hash == photo.hash }
            putExtra("extra_start_index", index)
        }
        detailLauncher.launch(intent)
    }
}
