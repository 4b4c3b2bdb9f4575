/*
 * Shows a list of imported photos on a swipeable detail page and turns user actions into a result
 * for the launching screen. The photo list and start position arrive as intent extras and are
 * copied into Compose state before the content is set. Tag clicks and time clicks each build a
 * result intent with "filter_tag" and "filter_type", set it and finish. Tag removal is saved
 * through TagRepository first; only when that succeeds is the in-memory photo replaced, and the
 * page then redraws from the new state.
 */
package com.galranix.app.ui.photos

import android.app.Activity.RESULT_OK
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
import androidx.lifecycle.lifecycleScope
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.TagType
import com.galranix.app.ui.theme.GalranixTheme
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.launch

class PhotoDetailActivity : ComponentActivity() {

    /**
     * Compose state that the setContent block reads, so assigning a new list recomposes the page.
     * Only onCreate and updatePhotoAtPosition write it, because the setter is private.
     */
    var photosState by mutableStateOf<List<ImportedFile>>(emptyList())
        private set

    /**
     * Builds a new list instead of editing in place, so the state sees a new value and the page
     * recomposes. Position must be inside photosState, or the assignment throws
     * IndexOutOfBoundsException. Both callers are tag edits (add, remove), so the launching list is
     * told to reload through the "refresh" result; a later tag or time click replaces it.
     */
    fun updatePhotoAtPosition(position: Int, updatedPhoto: ImportedFile) {
        photosState = photosState.toMutableList().apply {
            this[position] = updatedPhoto
        }
        setResult(RESULT_OK, Intent().putExtra("filter_type", "refresh"))
        DebugLogger.log("PhotoDetailActivity", "更新照片位置 $position 成功，新标签: ${updatedPhoto.tags}")
    }
    /**
     * Set once from the intent in onCreate and never changed here. It is passed to the page only
     * as its starting index, so swiping does not update it.
     */
    var currentIndexState by mutableStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.log("PhotoDetailActivity", "=== onCreate ===")
        
        // 设置微弱蓝色状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added first because statusBarColor takes effect
        // only when the window draws the bar background itself.
        window.statusBarColor = Color.parseColor("#E3F2FD")

        // The flag is ORed onto the current value so other system UI flags stay set. It gives dark
        // status bar icons that stay readable on the light background.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        // A missing extra gives an empty list. The start index is not checked against the list
        // size.
        val photos = intent.getParcelableArrayListExtra<ImportedFile>(EXTRA_PHOTOS) ?: emptyList()
        val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0)
        DebugLogger.log("PhotoDetailActivity", "初始照片数量: ${photos.size}, startIndex=$startIndex")
        
        // Both states are filled before setContent, so the first composition already sees the real
        // list and index.
        photosState = photos
        currentIndexState = startIndex

        setContent {
            GalranixTheme {
                val activity = this@PhotoDetailActivity
                val photos = activity.photosState
                val currentIndex = activity.currentIndexState

                PhotoDetailPage(
                    photos = photos,
                    startIndex = currentIndex,
                    onBack = {
                        DebugLogger.log("PhotoDetailActivity", "=== onBack 被触发 ===")
                        activity.finish()
                    },
                    onTagClick = { tagName, tagType ->
                        DebugLogger.log("PhotoDetailActivity", "=== onTagClick 收到 ===")
                        DebugLogger.log("PhotoDetailActivity", "tagName=$tagName, tagType=$tagType")
                        // 返回结果
                        val resultIntent = Intent().apply {
                            // The tag name is passed back unchanged, so the receiver can match it
                            // against stored tags.
                            putExtra("filter_tag", tagName) // 传递原始标签名称
                            // UNTAGGED maps to "untagged" and TIME maps to "time". Every other tag
                            // type becomes "tag".
                            putExtra("filter_type", when (tagType) {
                                TagType.UNTAGGED -> "untagged"
                                TagType.TIME -> "time"
                                else -> "tag"
                            })
                        }
                        activity.setResult(RESULT_OK, resultIntent)
                        DebugLogger.log("PhotoDetailActivity", "setResult完成, 准备finish")
                        activity.finish()
                    },
                    onTimeClick = { timeTag ->
                        DebugLogger.log("PhotoDetailActivity", "=== onTimeClick 收到 ===")
                        DebugLogger.log("PhotoDetailActivity", "timeTag=$timeTag")
                        val filterType = when {
                            // The patterns are anchored, so at most one can match. Input that
                            // matches none of them falls back to "year_month". For example, "12月"
                            // has no day part, so it matches none of the four patterns and still
                            // gets "year_month".
                            timeTag.matches(Regex("^\\d{4}年$")) -> "year"     // 2024年
                            timeTag.matches(Regex("^\\d{4}年\\d{1,2}月$")) -> "year_month"  // 2024年12月
                            timeTag.matches(Regex("^\\d{4}年\\d{1,2}月\\d{1,2}日$")) -> "day" // 2024年12月17日
                            timeTag.matches(Regex("^\\d{1,2}月\\d{1,2}日$")) -> "month_day" // 12月17日
                            else -> "year_month"
                        }
                        // 返回结果
                        val resultIntent = Intent().apply {
                            putExtra("filter_tag", timeTag)
                            putExtra("filter_type", filterType)
                        }
                        activity.setResult(RESULT_OK, resultIntent)
                        activity.finish()
                    },
                    onTagRemoved = { tagName, position ->
                        DebugLogger.log("PhotoDetailActivity", "=== onTagRemoved 收到 ===")
                        DebugLogger.log("PhotoDetailActivity", "tagName=$tagName, position=$position")
                        // 从当前照片中移除标签
                        activity.lifecycleScope.launch {
                            // The coroutine runs in lifecycleScope, so it is cancelled if the
                            // activity is destroyed before the repository call returns.
                            try {
                                // An out-of-range position throws here. The catch below handles it
                                // and shows a toast, and no state changes.
                                val currentPhoto = activity.photosState[position]
                                DebugLogger.log("PhotoDetailActivity", "当前照片hash=${currentPhoto.hash}, 原标签=${currentPhoto.tags}")
                            
                                // 使用TagRepository移除标签
                                val tagRepository = com.galranix.app.data.repository.TagRepository.getInstance(activity)
                                val success = tagRepository.removeTagFromFileByName(currentPhoto.hash, tagName)
                            
                                // On failure only a toast is shown, and the photo keeps its old
                                // tags both on screen and in memory.
                                if (success) {
                                    DebugLogger.log("PhotoDetailActivity", "删除标签成功: $tagName")
                                    android.widget.Toast.makeText(activity, "已移除标签「$tagName」", android.widget.Toast.LENGTH_SHORT).show()
                                
                                    // 更新当前照片的标签列表
                                    val currentTags = currentPhoto.tags?.split(",")?.map { it.trim() }
                                        ?.filter { it.isNotEmpty() } ?: emptyList()
                                
                                    DebugLogger.log("PhotoDetailActivity", "当前标签列表: $currentTags")
                                
                                    // 从当前标签列表中移除指定标签
                                    val updatedTags = currentTags.filter { it != tagName }
                                    // Worked example: tags "a, b,,c" parse to [a, b, c]. Removing
                                    // "b" stores "a,c". Removing the only remaining tag stores
                                    // null rather than an empty string.
                                    val updatedTagString = if (updatedTags.isEmpty()) null else updatedTags.joinToString(",")
                                
                                    DebugLogger.log("PhotoDetailActivity", "更新后标签: $updatedTagString")
                                
                                    // 创建更新后的照片对象
                                    val updatedPhoto = currentPhoto.copy(tags = updatedTagString)
                                
                                    // 更新内存中的照片列表
                                    activity.updatePhotoAtPosition(position, updatedPhoto)
                                
                                    DebugLogger.log("PhotoDetailActivity", "内存更新完成，标签区将自动刷新")
                                } else {
                                    DebugLogger.log("PhotoDetailActivity", "删除标签失败: $tagName")
                                    android.widget.Toast.makeText(activity, "移除标签失败", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                // Any exception from the lookup or the repository ends here.
                                // photosState is left untouched, so the screen still shows the
                                // tag.
                                DebugLogger.log("PhotoDetailActivity", "删除异常: ${e.message}")
                                android.widget.Toast.makeText(activity, "移除失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    onPhotoUpdated = { position, updatedPhoto ->
                        activity.updatePhotoAtPosition(position, updatedPhoto)
                    }
                )
            }
        }
    }

    companion object {
        private const val EXTRA_PHOTOS = "extra_photos"
        private const val EXTRA_START_INDEX = "extra_start_index"

        /**
         * The photos are copied into an ArrayList because putParcelableArrayListExtra accepts only
         * that type. startIndex defaults to 0 and must fall inside the list. The activity is
         * started with startActivity, without a request code.
         */
        fun start(context: Context, photos: List<ImportedFile>, startIndex: Int = 0) {
            val intent = Intent(context, PhotoDetailActivity::class.java).apply {
                putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(photos))
                putExtra(EXTRA_START_INDEX, startIndex)
            }
            context.startActivity(intent)
        }
    }
}
