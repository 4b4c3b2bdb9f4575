/*
 * Shows a detail screen for one entry of a list of imported files, with swiping between entries, a
 * fullscreen viewer, external video playback, and a fixed bottom bar of actions on the current
 * entry. All screen state lives in remembered Compose state inside PhotoDetailPage. currentIndex
 * picks currentPhoto, and each action handler reads that photo when it runs. Dialogs and the tag
 * sheet open when a bar handler sets a boolean flag, and their confirm or dismiss callbacks clear
 * it. Download, delete and tag updates are launched in the lifecycle owner's scope, and tag, time
 * and update events go to the caller through optional callbacks.
 */
package com.galranix.app.ui.photos

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.data.dao.TagDao
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.AddTagBottomSheet
import com.galranix.app.ui.common.CantDeleteDialog
import com.galranix.app.ui.common.DeleteConfirmDialog
import com.galranix.app.ui.common.DisplayMode
import com.galranix.app.ui.common.DownloadConfirmDialog
import com.galranix.app.ui.common.TagType
import com.galranix.app.ui.photos.component.PhotoActionBar
import com.galranix.app.ui.photos.component.PhotoDisplayArea
import com.galranix.app.ui.photos.component.PhotoInfoCard
import com.galranix.app.ui.photos.component.TimeTagsCard
import com.galranix.app.ui.tags.viewmodel.TagsViewModel
import com.galranix.app.ui.viewer.FullscreenPhotoViewer
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.FileDownloader
import com.galranix.app.utils.FileShareHelper
import java.io.File
import kotlinx.coroutines.launch

/**
 * The page neither changes nor reloads photos itself: swiping only moves currentIndex. Each
 * optional callback left null makes its event a no-op through the safe calls below. onTagRemoved
 * and onPhotoUpdated also receive the index the user was on.
 */
@Composable
fun PhotoDetailPage(
    photos: List<ImportedFile>,
    startIndex: Int = 0,
    onBack: () -> Unit,
    onTagClick: ((String, TagType) -> Unit)? = null,
    onTimeClick: ((String) -> Unit)? = null,
    onTagRemoved: ((String, Int) -> Unit)? = null,
    onPhotoUpdated: ((Int, ImportedFile) -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The upper bound uses maxOf because coerceIn throws when max is less than min. For 3 photos
    // and startIndex 5 the index becomes 2; for an empty list the range is 0..0. Since remember
    // has no keys, a later change to startIndex is ignored.
    var currentIndex by remember { mutableStateOf(startIndex.coerceIn(0, maxOf(photos.size - 1, 0))) }
    var isFullscreen by remember { mutableStateOf(false) }
    var isTagEditMode by remember { mutableStateOf(false) }
    var showDownloadDialog by remember { mutableStateOf(false) }
    var downloadFiles by remember { mutableStateOf<List<File>>(emptyList()) }

    // With an empty list or an out-of-range index, the composable returns here and draws nothing.
    val currentPhoto = photos.getOrNull(currentIndex) ?: return

    // Only stages the file and opens the confirmation. The copy happens in confirmDownload, or
    // never if the dialog is dismissed.
    val handleDownload = {
        val file = File(currentPhoto.path)
        downloadFiles = listOf(file)
        showDownloadDialog = true
    }

    // Keep the reset of downloadFiles after launch. lifecycleScope uses
    // Dispatchers.Main.immediate, so from the UI thread the coroutine body starts at once and
    // reads the staged list before it is cleared.
    val confirmDownload = {
        showDownloadDialog = false
        lifecycleOwner.lifecycleScope.launch {
            // Runs in the lifecycle owner's scope, so it is cancelled if that owner is destroyed
            // mid-download. The message is shown whatever the outcome.
            val result = FileDownloader.downloadFiles(context, downloadFiles)
            android.widget.Toast.makeText(context, result.message, android.widget.Toast.LENGTH_LONG).show()
        }
        downloadFiles = emptyList()
    }

    // The helper reports only failures through the callback, which shows them as a short toast.
    val handleShare = {
        val file = File(currentPhoto.path)
        FileShareHelper.shareSingleFile(context, file) { error ->
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    }

    // The poster screen is told which file to use only by its hash, under the extra key
    // "single_hash".
    val handlePoster = {
        val intent = android.content.Intent(context, com.galranix.app.ui.poster.PosterGenerateActivity::class.java)
        intent.putExtra("single_hash", currentPhoto.hash)
        context.startActivity(intent)
    }

    // 添加标签弹窗状态
    var showAddTagSheet by remember { mutableStateOf(false) }
    // Empty until the effect below fills it when the sheet first opens.
    var allTagsForPicker by remember { mutableStateOf<List<com.galranix.app.data.model.TagWithCount>>(emptyList()) }

    // Taken from the nearest ViewModelStoreOwner, so the same instance survives recomposition and
    // is handed to updatePhotoTags.
    val tagsViewModel: TagsViewModel = viewModel()

    // 弹窗打开时才从数据库加载标签列表
    LaunchedEffect(showAddTagSheet) {
        // The effect restarts each time the flag changes, so the list is re-queried on every
        // opening. Closing does not clear it, so a reopened sheet shows the previous list until
        // the query finishes. Closing the sheet before the query ends cancels the effect.
        if (showAddTagSheet) {
            val db = AppDatabase.getInstance(context)
            val dao: TagDao = db.tagDao()
            val tags = dao.getAllTagsWithCount()
            allTagsForPicker = tags
            DebugLogger.log("PhotoDetailPage", "弹窗打开，刷新标签列表，数量=${tags.size}")
        }
    }

    // 删除确认弹窗状态
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showCantDeleteDialog by remember { mutableStateOf(false) }

    // Tags are split on commas, trimmed and blanks dropped: "a, ,b" gives [a, b], while null, ""
    // or " , " gives an empty list. Any remaining tag blocks deletion and shows the cannot-delete
    // notice instead.
    val handleDelete = {
        // 检查是否有标签
        val currentTags = currentPhoto.tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        if (currentTags.isNotEmpty()) {
            showCantDeleteDialog = true
        } else {
            showDeleteDialog = true
        }
    }

    // Removal and the return to the previous screen are both left to deletePhoto, which gets
    // onBack for that.
    val confirmDelete: () -> Unit = {
        showDeleteDialog = false
        lifecycleOwner.lifecycleScope.launch {
            deletePhoto(
                context = context,
                currentPhoto = currentPhoto,
                onBack = onBack
            )
        }
    }

    // While fullscreen, the whole page, bar and dialogs included, is replaced. Remembered state is
    // kept, so dismissing returns to the same index.
    if (isFullscreen) {
        FullscreenPhotoViewer(
            file = currentPhoto,
            onDismiss = {
                isFullscreen = false
            }
        )
    } else {
        Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部导航栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The top bar's only action, wired straight to the caller's onBack.
                IconButton(onClick = onBack) {
                    BackIcon()
                }
                Spacer(modifier = Modifier.weight(1f))
            }

            // 可滚动区域
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .pointerInput(Unit) {
                        // A tap anywhere in the scrolling area ends tag edit mode. Long-pressing a
                        // normal tag is the only way in.
                        detectTapGestures(
                            onTap = {
                                if (isTagEditMode) {
                                    isTagEditMode = false
                                }
                            }
                        )
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 照片显示区域
                PhotoDisplayArea(
                    photo = currentPhoto,
                    photos = photos,
                    currentIndex = currentIndex,
                    totalCount = photos.size,
                    onIndexChange = { newIndex -> currentIndex = newIndex },
                    onFullscreenRequest = { isFullscreen = true },
                    onVideoPlay = { videoFile ->
                        try {
                            // The authority must match the FileProvider declared for the app.
                            // getUriForFile throws for files outside its configured paths, and the
                            // catch below turns that into a toast.
                            val videoUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                videoFile
                            )
                            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                                setDataAndType(videoUri, "video/*")
                                // Without this flag the external player could not read the content
                                // URI.
                                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // Needed because the context here is not guaranteed to be an
                                // Activity.
                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // Also catches ActivityNotFoundException when no app can play video.
                            android.widget.Toast.makeText(context, "无法播放视频: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 信息卡片
                PhotoInfoCard(
                    file = currentPhoto,
                    tagsDisplayMode = DisplayMode.MULTI_LINE,
                    isEditMode = isTagEditMode,
                    onTagClick = { tagName, tagType ->
                        DebugLogger.log("PhotoDetailPage", "=== onTagClick 被触发 ===")
                        DebugLogger.log("PhotoDetailPage", "tagName=$tagName, tagType=$tagType")
                        onTagClick?.invoke(tagName, tagType)
                    },
                    onTagRemoved = { tagName ->
                        DebugLogger.log("PhotoDetailPage", "=== onTagRemoved 被触发 ===")
                        DebugLogger.log("PhotoDetailPage", "tagName=$tagName")
                        onTagRemoved?.invoke(tagName, currentIndex)
                        isTagEditMode = false
                    },
                    onTagLongPress = { tagName, tagType ->
                        DebugLogger.log("PhotoDetailPage", "=== onTagLongPress 被触发 ===")
                        DebugLogger.log("PhotoDetailPage", "tagName=$tagName, tagType=$tagType")
                        if (tagType == TagType.NORMAL) {
                            // Tags of other types ignore long presses, so only normal tags can be
                            // removed in edit mode.
                            isTagEditMode = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 时间标签条
                TimeTagsCard(
                    takenTime = currentPhoto.takenTime,
                    onTimeClick = onTimeClick,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dp))
            }

            // 固定底部操作栏
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp
            ) {
                // Sits outside the weighted, scrolling column, so it stays pinned above the
                // navigation bar.
                PhotoActionBar(
                    file = currentPhoto,
                    onDownload = handleDownload,
                    onShare = handleShare,
                    onPoster = handlePoster,
                    onDelete = handleDelete,
                    onAddTag = { showAddTagSheet = true },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // 添加标签弹窗
            if (showAddTagSheet) {
                // The sheet closes right away without waiting for the update. The index passed is
                // the one current at confirm time.
                AddTagBottomSheet(
                    allTags = allTagsForPicker,
                    onConfirm = { selectedTagNames ->
                        // 使用 lifecycleScope 调用 ViewModel 方法（异步）
                        lifecycleOwner.lifecycleScope.launch {
                            updatePhotoTags(
                                tagsViewModel = tagsViewModel,
                                currentPhoto = currentPhoto,
                                tagNames = selectedTagNames,
                                context = context,
                                onPhotoUpdated = onPhotoUpdated,
                                currentIndex = currentIndex
                            )
                        }
                        showAddTagSheet = false
                    },
                    onDismiss = {
                        showAddTagSheet = false
                    }
                )
            }
            // 下载确认弹窗
            if (showDownloadDialog && downloadFiles.isNotEmpty()) {
                // Also requires a non-empty list, so clearing downloadFiles on dismiss hides it.
                // Size and free-space check both come from the staged files.
                DownloadConfirmDialog(
                    fileCount = downloadFiles.size,
                    totalSize = FileDownloader.calculateTotalSize(downloadFiles),
                    downloadDir = FileDownloader.getDownloadDir(),
                    spaceEnough = FileDownloader.isSpaceEnough(FileDownloader.calculateTotalSize(downloadFiles)),
                    onConfirm = confirmDownload,
                    onDismiss = { showDownloadDialog = false; downloadFiles = emptyList() }
                )
            }
            // 删除确认弹窗
            if (showDeleteDialog) {
                // The count is fixed at 1 because this page deletes only the current entry.
                DeleteConfirmDialog(
                    count = 1,
                    itemName = "照片",
                    onConfirm = confirmDelete,
                    onDismiss = { showDeleteDialog = false }
                )
            }
            // 不能删除提示弹窗
            if (showCantDeleteDialog) {
                // Only an acknowledgement: it offers no way to delete and just closes itself.
                CantDeleteDialog(
                    onConfirm = { showCantDeleteDialog = false }
                )
            }
        }
    }
}

/**
 * 顶部栏的返回箭头
 */
@Composable
private fun BackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, and the description labels it for
    // screen readers.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
    )
}
