package com.galranix.app.ui.photos

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.theme.GalranixTheme
import com.galranix.app.utils.DebugLogger

class PhotoDetailActivity : ComponentActivity() {

    var photosState by mutableStateOf<List<ImportedFile>>(emptyList())
        private set

    /**
     * Builds a new list instead of editing in place, so the state sees a new value and the page
     * recomposes. Position must be inside photosState, or the assignment throws
     * IndexOutOfBoundsException.
     */
    fun updatePhotoAtPosition(position: Int, updatedPhoto: ImportedFile) {
        photosState = photosState.toMutableList().apply {
            this[position] = updatedPhoto
        }
        DebugLogger.log("PhotoDetailActivity", "更新照片位置 $position 成功，新标签: ${updatedPhoto.tags}")
    }
    var currentIndexState by mutableStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.log("PhotoDetailActivity", "=== onCreate ===")
        
        // 设置微弱蓝色状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#E3F2FD")

        // OR keeps the flags already set. The light-status-bar flag gives dark icons that stay
        // readable on the pale bar colour.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        // A missing extra gives an empty list, not null.
        val photos = intent.getParcelableArrayListExtra<ImportedFile>(EXTRA_PHOTOS) ?: emptyList()
        val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0)
        DebugLogger.log("PhotoDetailActivity", "初始照片数量: ${photos.size}, startIndex=$startIndex")
        
        photosState = photos
        currentIndexState = startIndex

        setContent {
            GalranixTheme { PhotoDetailContent(this) }
        }
    }

    companion object {
        private const val EXTRA_PHOTOS = "extra_photos"
        private const val EXTRA_START_INDEX = "extra_start_index"

        fun start(context: Context, photos: List<ImportedFile>, startIndex: Int = 0) {
            val intent = Intent(context, PhotoDetailActivity::class.java).apply {
                // Wrapped in a new ArrayList because onCreate reads this extra back with
                // getParcelableArrayListExtra.
                putExtra(EXTRA_PHOTOS, ArrayList(photos))
                putExtra(EXTRA_START_INDEX, startIndex)
            }
            context.startActivity(intent)
        }
    }
}
