/*
 * Shows the photos filed under one tag, with multi-select and batch actions. The screen builds a
 * ViewModel from the context and tag id, then collects its photo list and loading flag as Compose
 * state. A selection state keyed by file hash decides the top bar's mode and feeds the counts
 * shown in the bottom batch bar and the delete dialog. Delete runs in two steps: the bar's delete
 * action only opens a confirmation dialog, and confirming passes the selected files to the
 * ViewModel. Download goes to the ViewModel directly.
 */
package com.galranix.app.ui.tags

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.BatchActionBar
import com.galranix.app.ui.common.EmptyState
import com.galranix.app.ui.common.LoadingIndicator
import com.galranix.app.ui.common.QinTopBar
import com.galranix.app.ui.common.DeleteConfirmDialog
import com.galranix.app.ui.common.state.rememberSelectionState

/**
 * 标签照片页面
 * 加载某个标签下的照片，支持多选、批量操作
 */
@Composable
fun TagPhotosScreen(
    tagId: Long,
    tagName: String,
    onBack: () -> Unit,
    onPhotoClick: (ImportedFile, List<ImportedFile>, Int) -> Unit,
    onTagClick: (String) -> Unit,
    onNavigateToSearch: () -> Unit
) {
    val context = LocalContext.current
    // The factory is used only when no ViewModel already exists for this owner. Later
    // recompositions get the same instance back, so the tag id is read only at creation.
    val viewModel: TagPhotosViewModel = viewModel(
        factory = TagPhotosViewModelFactory(context, tagId)
    )

    val photos by viewModel.photos.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val allTags by viewModel.allTags.collectAsState()

    // 多选状态管理，以文件哈希作为选择键
    val selectionState = rememberSelectionState<ImportedFile> { it.hash }
    // Whether selection is active switches both the top bar layout and how the screen reads the
    // selected count.
    val isSelectionMode by selectionState.isActive.collectAsState()
    // Plain remember keeps the dialog flag through recompositions but not through a configuration
    // change.
    var showDeleteDialog by remember { mutableStateOf(false) }

    val handleBatchAddTags = remember(photos, selectionState) {
        { val selectedFiles = photos.filter { selectionState.isSelected(it.hash) } }
    }
    val handleBatchShare = remember(photos, selectionState) {
        { val selectedFiles = photos.filter { selectionState.isSelected(it.hash) } }
    }
    // This handler only sets local state and reads nothing else, so it needs no remember keys.
    val handleBatchDelete = remember { { showDeleteDialog = true } }
    // The keys rebuild the lambda whenever the photo list changes, so the filter never runs
    // against an old list. Selected files are gathered before deactivate is called, so the delete
    // uses the selection as it was when the user confirmed.
    val handleConfirmDelete = remember(photos, selectionState, viewModel) {
        {
            val selectedFiles = photos.filter { selectionState.isSelected(it.hash) }
            viewModel.batchDeleteFiles(selectedFiles)
            selectionState.deactivate()
            showDeleteDialog = false
        }
    }
    // The context is a key because the download call receives it. Selection is deactivated right
    // after the download is handed off, without waiting for it to finish.
    val handleBatchDownload = remember(photos, selectionState, viewModel, context) {
        {
            val selectedFiles = photos.filter { selectionState.isSelected(it.hash) }
            viewModel.batchDownload(selectedFiles, context)
            selectionState.deactivate()
        }
    }
    val handleCreatePoster = remember(photos, selectionState) {
        { val selectedFiles = photos.filter { selectionState.isSelected(it.hash) } }
    }

    Scaffold(
        topBar = {
            TagPhotosTopBar(
                isSelectionMode = isSelectionMode,
                selectedCount = selectionState.selectedCount,
                tagName = tagName,
                onCancelSelection = { selectionState.deactivate() },
                onBack = onBack,
                onNavigateToSearch = onNavigateToSearch
            )
        },
        bottomBar = {
            BatchActionBar(
                selectionState.selectedCount,
                handleBatchDownload,
                handleCreatePoster,
                handleBatchAddTags,
                handleBatchShare,
                handleBatchDelete,
                { selectionState.deactivate() }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Loading is checked first, so an empty list shows the spinner rather than the empty
            // message while a load is in progress.
            if (isLoading) {
                LoadingIndicator()
            } else if (photos.isEmpty()) {
                EmptyState(
                    title = "没有照片",
                    message = "「$tagName」标签下还没有照片",
                    icon = "🏷️"
                )
            }
        }
    }

    // The dialog is placed after the Scaffold, so it is drawn over the whole screen. It shows the
    // count of currently selected files.
    if (showDeleteDialog) {
        DeleteConfirmDialog(
            count = selectionState.selectedCount,
            itemName = "照片",
            onConfirm = handleConfirmDelete,
            onDismiss = { showDeleteDialog = false }
        )
    }
}

/**
 * 标签照片页顶部栏：多选时显示已选数量和取消按钮，否则显示标签名、返回和搜索
 */
@Composable
private fun TagPhotosTopBar(
    isSelectionMode: Boolean,
    selectedCount: Int,
    tagName: String,
    onCancelSelection: () -> Unit,
    onBack: () -> Unit,
    onNavigateToSearch: () -> Unit
) {
    // In selection mode the navigation slot holds a close button instead of back, and the title
    // shows the count, for example "已选择 3 项" when three files are selected.
    if (isSelectionMode) {
        QinTopBar(
            title = "已选择 $selectedCount 项",
            navigationIcon = {
                IconButton(onClick = onCancelSelection) {
                    Icon(Icons.Default.Close, contentDescription = "取消选择")
                }
            }
        )
    } else {
        QinTopBar(
            title = tagName,
            onNavigationClick = onBack,
            actions = {
                IconButton(onClick = onNavigateToSearch) {
                    Icon(Icons.Default.Search, contentDescription = "搜索")
                }
            }
        )
    }
}
