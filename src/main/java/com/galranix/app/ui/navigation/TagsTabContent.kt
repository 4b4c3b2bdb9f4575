package com.galranix.app.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.photos.PhotoDetailActivity
import com.galranix.app.ui.tags.TagsScreen
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/**
 * 回忆标签页内容组件。
 *
 * Bridges the tags screen to shared state and to the photo detail activity.
 *
 * @param shouldShowSearchSheet 搜索表单显示状态
 * @param context 上下文
 * @param launcher 活动结果启动器
 * @param tagsViewModel 标签视图模型
 * @param onSelectionModeChange 选择模式变化回调
 */
@Composable
fun MemoriesContent(
    shouldShowSearchSheet: MutableState<Boolean>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    tagsViewModel: TagsViewModel,
    onSelectionModeChange: (Boolean) -> Unit
) {
    TagsScreen(
        shouldShowSearchSheet = shouldShowSearchSheet.value,
        onSearchSheetShown = remember {
            {
                // These remember calls have no keys, so each lambda keeps the first state
                // instance passed in.
                shouldShowSearchSheet.value = false
            }
        },
        onSelectionModeChange = remember {
            { isActive: Boolean -> onSelectionModeChange(isActive) }
        },
        onPhotoClick = remember(context, launcher) {
            { file: ImportedFile, allPhotos: List<ImportedFile> ->
                val intent = Intent(context, PhotoDetailActivity::class.java).apply {
                    // The photos are copied into an ArrayList and sent as Parcelables, the form
                    // PhotoDetailActivity reads back with getParcelableArrayListExtra.
                    putParcelableArrayListExtra(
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
        viewModel = tagsViewModel
    )
}
