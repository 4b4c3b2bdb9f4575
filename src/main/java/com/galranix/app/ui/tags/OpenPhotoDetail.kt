package com.galranix.app.ui.tags

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.photos.PhotoDetailActivity

/**
 * 打开照片详情页
 * The detail screen receives photos and pages through that whole list from this photo.
 */
internal fun openPhotoDetail(
    photos: List<ImportedFile>,
    photo: ImportedFile,
    detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    val intent = Intent(context, PhotoDetailActivity::class.java)
    // The list is wrapped in an ArrayList because the detail screen reads it back with
    // getParcelableArrayListExtra.
    intent.putParcelableArrayListExtra(
        "extra_photos",
        ArrayList(photos)
    )
    // indexOfFirst gives -1 when the hash is not in photos, and that value is passed on
    // unchanged.
    intent.putExtra(
        "extra_start_index",
        photos.indexOfFirst { it.hash == photo.hash }
    )
    detailLauncher.launch(intent)
}
