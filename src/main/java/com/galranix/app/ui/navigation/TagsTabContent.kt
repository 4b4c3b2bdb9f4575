package com.galranix.app.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.photos.PhotoDetailActivity
import com.galranix.app.ui.tags.TagsScreen
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/**
 * 标签页标签页内容组件。
 *
 * @property shouldShowSearchSheet 搜索表单显示状态
 * @property context 上下文
 * @property launcher 活动结果启动器
 * @property tagsViewModel 标签视图模型
 * @property isSelectionModeActive 选择模式激活状态
 */
private class TagsTabContent(
    private val shouldShowSearchSheet: MutableState<Boolean>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val tagsViewModel: TagsViewModel?,
    private val isSelectionModeActive: MutableState<Boolean>
) {
    /**
     * Bridges the tags screen to shared state and to the photo detail activity.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        TagsScreen(
            isSearchSheetVisible = shouldShowSearchSheet.value,
            onDismissSearchSheet = remember {
                {
                    // These remember calls have no keys, so each lambda keeps the first state
                    // instance passed in.
                    shouldShowSearchSheet.value = false
                }
            },
            onSelectionModeChange = remember {
                { isActive: Boolean -> isSelectionModeActive.value = isActive }
            },
            onPhotoClick = remember(context, launcher) {
                { file: ImportedFile, allPhotos: List<ImportedFile> ->
                    val intent = Intent(context, PhotoDetailActivity::class.java).apply {
                        // putExtra has no List overload; the photos are copied into an ArrayList
                        // and sent through the Serializable overload.
                        putExtra(
                            "extra_photos",
                            ArrayList(allPhotos)
                        )
                        // Matches by hash, not identity: the first photo with an equal hash wins,
                        // and -1 is sent when none matches.
                        val startIndex = allPhotos.indexOfFirst { it.hash == file.hash }
                        putExtra("extra_start_index", startIndex)
                    }
                    // Launched through launcher so the activity's result comes back to its
                    // callback.
                    launcher.launch(intent)
                }
            },
            tagsViewModel = tagsViewModel
        )
    }
}
