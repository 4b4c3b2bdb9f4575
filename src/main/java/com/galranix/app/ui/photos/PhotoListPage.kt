/*
 * Shows a filterable set of imported photos as a three-column grid or a vertical list, with
 * multi-select batch download, share and delete. PhotoListPage keeps all screen state in
 * remembered Compose state. It turns a query string into one database lookup through executeQuery,
 * and reloads when the query, the key or an internal refresh counter changes. Selection lives in a
 * SelectionState owned by the caller: the page draws from selectedIds and isSelectionMode, but
 * asks selectionState for membership when it acts. Download and delete first show a confirmation
 * dialog, then run in the lifecycle scope through confirmBatchDownloadTask and
 * confirmBatchDeleteTask; a successful delete bumps the refresh counter so the list reloads.
 */
package com.galranix.app.ui.photos

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.getAllPhotos
import com.galranix.app.data.getPhotosByMonthDay
import com.galranix.app.data.getPhotosByTag
import com.galranix.app.data.getPhotosByTime
import com.galranix.app.data.getPhotosByYear
import com.galranix.app.data.getPhotosByYearMonthDay
import com.galranix.app.data.getUntaggedPhotos
import com.galranix.app.ui.common.CantDeleteDialog
import com.galranix.app.ui.common.DeleteConfirmDialog
import com.galranix.app.ui.common.DownloadConfirmDialog
import com.galranix.app.ui.common.EmptyState
import com.galranix.app.ui.common.LoadingIndicator
import com.galranix.app.ui.common.state.SelectionState
import com.galranix.app.ui.photos.component.PhotoListItem
import com.galranix.app.ui.tags.BatchDeleteLabel
import com.galranix.app.ui.tags.BatchDownloadLabel
import com.galranix.app.ui.tags.BatchShareLabel
import com.galranix.app.ui.tags.PhotoGridCell
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.FileDownloader
import com.galranix.app.utils.FileShareHelper
import java.io.File
import kotlinx.coroutines.launch

/**
 * key acts as a reload signal: any change to its value refetches the current query without
 * changing the query. initialQuery seeds the query and can later replace it; null means "all".
 * selectedIds and isSelectionMode drive what is drawn, while the batch actions test
 * selectionState, so the caller must keep the two in step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoListPage(
    key: Int = 0,
    initialQuery: String? = null,
    isSelectionMode: Boolean = false,
    selectedIds: Set<String> = emptySet(),
    selectionState: SelectionState<ImportedFile>? = null,
    onPhotoClick: (ImportedFile, List<ImportedFile>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // A query is a prefix plus a value, such as "tag:" plus a tag name or "day:" plus a date,
    // which executeQuery splits apart.
    var query by remember { mutableStateOf(initialQuery ?: "all") }
    var photos by remember { mutableStateOf<List<ImportedFile>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var displayMode by remember { mutableStateOf(PhotoDisplayMode.GRID) }
    // Remembers the key seen last, so the key effect can tell a real change from the first run. On
    // the first run both are equal and the query effect already does the load.
    var lastKey by remember { mutableStateOf(key) }
    
    // 添加刷新触发器，用于删除后刷新列表
    var refreshTrigger by remember { mutableStateOf(0) }
    
    var showDownloadDialog by remember { mutableStateOf(false) }
    var downloadFiles by remember { mutableStateOf<List<File>>(emptyList()) }
    var showBatchDeleteDialog by remember { mutableStateOf(false) }
    var showCantDeleteDialog by remember { mutableStateOf(false) }
    var pendingDeleteFiles by remember { mutableStateOf<List<ImportedFile>>(emptyList()) }
    
    // The title follows the query: "tag:X" shows X and "time:Y" shows Y. Any other query,
    // including "year:" and "day:" ones, shows the generic title.
    val title = when {
        query == "untagged" -> "无标签"
        query.startsWith("tag:") -> query.removePrefix("tag:")
        query.startsWith("time:") -> query.removePrefix("time:")
        else -> "照片"
    }

    // Copies a new initialQuery into query. Skipping an equal value means no write happens, and
    // the write itself is what restarts the query effect below.
    LaunchedEffect(initialQuery) {
        DebugLogger.log("PhotoListPage", "=== initialQuery 变化 ===")
        DebugLogger.log("PhotoListPage", "initialQuery=$initialQuery, 当前query=$query")
        val newQuery = initialQuery ?: "all"
        if (newQuery != query) {
            query = newQuery
        }
    }

    // This also runs on first composition, but then key equals lastKey and nothing is fetched.
    LaunchedEffect(key) {
        DebugLogger.log("PhotoListPage", "=== key 变化 ===")
        DebugLogger.log("PhotoListPage", "key=$key")
        if (key != lastKey) {
            lastKey = key
            DebugLogger.log("PhotoListPage", "强制刷新: key=$key, query=$query")
            isLoading = true
            photos = executeQuery(query, context)
            isLoading = false
        }
    }

    // An empty query skips the fetch. The default "all" is not empty, so the first composition
    // loads here.
    LaunchedEffect(query) {
        DebugLogger.log("PhotoListPage", "=== query 变化 ===")
        DebugLogger.log("PhotoListPage", "query=$query")
        if (query.isNotEmpty()) {
            DebugLogger.log("PhotoListPage", "query变化查询: query=$query")
            isLoading = true
            photos = executeQuery(query, context)
            isLoading = false
        }
    }

    // 监听refreshTrigger变化，触发列表刷新
    LaunchedEffect(refreshTrigger) {
        // refreshTrigger starts at 0, so nothing happens on first composition. Only the increment
        // passed to confirmBatchDeleteTask makes this reload the current query.
        if (refreshTrigger > 0) {
            isLoading = true
            photos = executeQuery(query, context)
            isLoading = false
        }
    }

    // 准备下载（显示对话框）
    val handleBatchDownload = remember(selectionState) {
        {
            // photos is read through its state delegate when the lambda runs, so the remembered
            // lambda sees the current list although it is keyed only on selectionState. Membership
            // comes from selectionState, not selectedIds; with a null selectionState nothing
            // matches and the click does nothing.
            val selectedFiles = photos.filter { selectionState?.isSelected(it.hash) == true }.map { File(it.path) }
            if (selectedFiles.isNotEmpty()) {
                downloadFiles = selectedFiles
                showDownloadDialog = true
            }
        }
    }

    // 准备分享（直接分享，不需要确认）
    val handleBatchShare = remember(selectionState, context) {
        {
            // An empty selection shows a hint toast instead of opening the share sheet. Errors
            // from sharing come back through the callback and are shown as a toast.
            val selectedFiles = photos.filter { selectionState?.isSelected(it.hash) == true }.map { File(it.path) }
            if (selectedFiles.isNotEmpty()) {
                FileShareHelper.shareMultipleFiles(context, selectedFiles) { errorMsg ->
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "请先选择要分享的照片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 确认下载
    val confirmBatchDownload = remember(lifecycleOwner, context, selectionState) {
        {
            showDownloadDialog = false
            // lifecycleScope dispatches on the main immediate dispatcher, so when this runs from a
            // click the coroutine starts at once and reads downloadFiles before the next line
            // clears it. The download then continues tied to the lifecycle owner.
            lifecycleOwner.lifecycleScope.launch {
                confirmBatchDownloadTask(context, downloadFiles)
            }
            // Clearing the list also makes the dialog condition below false. Selection mode ends
            // without waiting for the download result.
            downloadFiles = emptyList()
            // 关闭选择模式
            selectionState?.deactivate()
        }
    }

    // 准备删除（显示确认对话框）
    val handleBatchDelete = remember(selectionState) {
        {
            val selectedFiles = photos.filter { selectionState?.isSelected(it.hash) == true }
            if (selectedFiles.isNotEmpty()) {
                // 检查是否有带标签的照片
                val hasTaggedFiles = selectedFiles.any { 
                    // tags is a comma-separated string, and a photo counts as tagged only if some
                    // piece is non-empty. So "a,b" is tagged, while "" or "," (which splits into
                    // two empty pieces) is not.
                    !it.tags.isNullOrEmpty() && it.tags!!.split(",").any { tag -> tag.isNotEmpty() }
                }
                // One tagged photo refuses the whole batch, and pendingDeleteFiles is left
                // unchanged.
                if (hasTaggedFiles) {
                    showCantDeleteDialog = true
                } else {
                    pendingDeleteFiles = selectedFiles
                    showBatchDeleteDialog = true
                }
            }
        }
    }

    // 确认删除
    val confirmBatchDelete: () -> Unit = remember(lifecycleOwner, context, selectionState) {
        {
            showBatchDeleteDialog = false
            lifecycleOwner.lifecycleScope.launch {
                // The increment lambda bumps refreshTrigger, which restarts the refresh effect and
                // reloads the current query. pendingDeleteFiles is read when the coroutine starts,
                // and it is cleared only after the task returns, whether the delete succeeded or
                // failed.
                confirmBatchDeleteTask(context, selectionState, pendingDeleteFiles, { refreshTrigger++ })
                pendingDeleteFiles = emptyList()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    PhotoListPageTitle(
                        isSelectionMode = isSelectionMode,
                        selectedIds = selectedIds,
                        title = title
                    )
                },
                actions = {
                    PhotoListPageActions(
                        isSelectionMode = isSelectionMode,
                        selectionState = selectionState,
                        displayMode = displayMode,
                        onDisplayModeToggle = { 
                            displayMode = if (displayMode == PhotoDisplayMode.GRID) PhotoDisplayMode.LIST else PhotoDisplayMode.GRID 
                        },
                        photosList = photos
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        },
        bottomBar = {
            if (isSelectionMode && selectedIds.isNotEmpty()) {
                // The bar appears only while selecting with at least one id chosen. The insets
                // padding keeps the buttons above the system navigation bar.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 8.dp
                ) {
                    PhotoListPageBottomBarContent(
                        selectedIds = selectedIds,
                        onDownloadClick = handleBatchDownload,
                        onShareClick = handleBatchShare,
                        onDeleteClick = handleBatchDelete
                    )
                }
            }
        }
    ) { padding ->
        PhotoListPageContent(
            isSelectionMode = isSelectionMode,
            selectedIds = selectedIds,
            selectionState = selectionState,
            onPhotoClick = onPhotoClick,
            isLoading = isLoading,
            photos = photos,
            query = query,
            displayMode = displayMode,
            modifier = Modifier.padding(padding)
        )
    }
    
    // 批量下载确认对话框
    if (showDownloadDialog && downloadFiles.isNotEmpty()) {
        // Recomputed on each recomposition while the dialog is shown. The same total feeds both
        // the displayed size and the free-space check.
        val totalSize = FileDownloader.calculateTotalSize(downloadFiles)
        DownloadConfirmDialog(
            fileCount = downloadFiles.size,
            totalSize = totalSize,
            downloadDir = FileDownloader.getDownloadDir(),
            spaceEnough = FileDownloader.isSpaceEnough(totalSize),
            onConfirm = { confirmBatchDownload() },
            onDismiss = { 
                showDownloadDialog = false 
                downloadFiles = emptyList()
            }
        )
    }
    
    // 批量删除确认对话框
    if (showBatchDeleteDialog && pendingDeleteFiles.isNotEmpty()) {
        // Dismissing clears pendingDeleteFiles, which also hides the dialog through the isNotEmpty
        // check.
        DeleteConfirmDialog(
            count = pendingDeleteFiles.size,
            itemName = "照片",
            onConfirm = confirmBatchDelete,
            onDismiss = { 
                showBatchDeleteDialog = false 
                pendingDeleteFiles = emptyList()
            }
        )
    }
    
    // 无法删除对话框
    if (showCantDeleteDialog) {
        // Shown when a batch held a tagged photo. Confirming only closes it and leaves the
        // selection as it was.
        CantDeleteDialog(
            onConfirm = { showCantDeleteDialog = false }
        )
    }
}

/**
 * 执行查询
 */
private suspend fun executeQuery(query: String, context: Context): List<ImportedFile> {
    // Picks one data-layer lookup by prefix, checking prefixes in order. Each prefix ends in a
    // colon, so "year_month:" never matches the "year:" branch. Any unrecognised string, including
    // "all", loads every photo.
    return when {
        query == "untagged" -> {
            getUntaggedPhotos(context)
        }
        query.startsWith("tag:") -> {
            val tag = query.removePrefix("tag:")
            getPhotosByTag(context, tag)
        }
        query.startsWith("year:") -> {
            val yearStr = query.removePrefix("year:")
            // Takes the first four digits followed by 年 anywhere in the value; for example,
            // "year:2023年" gives 2023. Four digits always parse, so year is null only when the
            // pattern is absent, which returns an empty list.
            val year = Regex("(\\d{4})年").find(yearStr)?.groupValues?.get(1)?.toIntOrNull()
            if (year != null) {
                getPhotosByYear(context, year)
            } else {
                emptyList()
            }
        }
        // The value after the prefix is passed on unparsed, in whatever form getPhotosByTime
        // expects.
        query.startsWith("year_month:") -> {
            val time = query.removePrefix("year_month:")
            getPhotosByTime(context, time)
        }
        query.startsWith("day:") -> {
            val dateStr = query.removePrefix("day:")
            // Needs a year, a month and a day, with one- or two-digit month and day; for example,
            // "day:2024年3月5日" gives 2024, 3, 5. The digit groups are too short to overflow Int, so
            // toInt cannot fail once the pattern matches.
            val regex = Regex("(\\d{4})年(\\d{1,2})月(\\d{1,2})日")
            val match = regex.find(dateStr)
            if (match != null) {
                val year = match.groupValues[1].toInt()
                val month = match.groupValues[2].toInt()
                val day = match.groupValues[3].toInt()
                getPhotosByYearMonthDay(context, year, month, day)
            } else {
                emptyList()
            }
        }
        query.startsWith("month_day:") -> {
            val dateStr = query.removePrefix("month_day:")
            // find searches anywhere in the value, so a value that carries a year, such as
            // "2024年3月5日", still yields month 3 and day 5, with the year ignored.
            val regex = Regex("(\\d{1,2})月(\\d{1,2})日")
            val match = regex.find(dateStr)
            if (match != null) {
                val month = match.groupValues[1].toInt()
                val day = match.groupValues[2].toInt()
                getPhotosByMonthDay(context, month, day)
            } else {
                emptyList()
            }
        }
        else -> {
            getAllPhotos(context)
        }
    }
}

/**
 * Copies the files through FileDownloader and shows its result message in a long toast, whatever
 * the outcome.
 */
internal suspend fun confirmBatchDownloadTask(context: Context, files: List<File>) {
    val result = FileDownloader.downloadFiles(context, files)
    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
}

/**
 * Removes each pending photo from the database, then shows a count, ends selection mode and calls
 * onDeleted to reload. Any exception stops the loop. Photos handled before it stay deleted, a
 * failure toast is shown, and neither the selection nor the list is touched.
 */
internal suspend fun confirmBatchDeleteTask(context: Context, selectionState: SelectionState<ImportedFile>?, pendingDeleteFiles: List<ImportedFile>, onDeleted: () -> Unit) {
    try {
        val db = AppDatabase.getInstance(context)
        
        // 逐个删除文件，并一并清理其标签关联数据
        pendingDeleteFiles.forEach { file ->
            // 1. 先清理标签关联
            db.fileTagDao().deleteByFileHash(file.hash)
            // 2. 再删除文件记录
            db.fileDao().deleteByHash(file.hash)
        }
        Toast.makeText(context, "已删除 ${pendingDeleteFiles.size} 张照片", Toast.LENGTH_SHORT).show()
        selectionState?.deactivate()
        // 删除成功后刷新列表
        onDeleted()
    } catch (e: Exception) {
        Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * 顶部栏标题：多选时显示已选数量，否则显示查询对应的标题
 */
@Composable
private fun PhotoListPageTitle(
    isSelectionMode: Boolean,
    selectedIds: Set<String>,
    title: String
) {
    // The count comes from selectedIds, the parent's view of the selection, not from
    // selectionState.
    Text(text = if (isSelectionMode) "已选择 ${selectedIds.size} 项" else title)
}

/**
 * 顶部栏操作：多选时为全选和取消，否则为网格/列表切换
 */
@Composable
private fun PhotoListPageActions(
    isSelectionMode: Boolean,
    selectionState: SelectionState<ImportedFile>?,
    displayMode: PhotoDisplayMode,
    onDisplayModeToggle: () -> Unit,
    photosList: List<ImportedFile>
) {
    if (isSelectionMode) {
        // Selects the hashes of the photos loaded for this query, not every photo in the database.
        TextButton(onClick = { selectionState?.selectAll(photosList.map { it.hash }) }) {
            Text("全选")
        }
        TextButton(onClick = { selectionState?.deactivate() }) {
            Text("取消")
        }
    } else {
        // The icon shows the mode a tap switches to: a list icon while the grid is shown, and a
        // grid icon in list mode.
        IconButton(onClick = onDisplayModeToggle) {
            Icon(
                imageVector = if (displayMode == PhotoDisplayMode.GRID) Icons.Default.List else Icons.Default.GridOn,
                contentDescription = if (displayMode == PhotoDisplayMode.GRID) "列表模式" else "网格模式"
            )
        }
    }
}

/**
 * 多选时的底部操作栏：下载、分享、删除
 */
@Composable
private fun PhotoListPageBottomBarContent(
    selectedIds: Set<String>,
    onDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The buttons are also disabled on an empty selection, though the caller shows this bar
        // only when selectedIds is non-empty.
        TextButton(onClick = onDownloadClick, enabled = selectedIds.isNotEmpty()) { BatchDownloadLabel() }
        TextButton(onClick = onShareClick, enabled = selectedIds.isNotEmpty()) { BatchShareLabel() }
        TextButton(onClick = onDeleteClick, enabled = selectedIds.isNotEmpty()) { BatchDeleteLabel() }
    }
}

/**
 * 列表主体：加载中、空状态，或按显示模式展示的网格（3 列）/列表
 */
@Composable
private fun PhotoListPageContent(
    isSelectionMode: Boolean,
    selectedIds: Set<String>,
    selectionState: SelectionState<ImportedFile>?,
    onPhotoClick: (ImportedFile, List<ImportedFile>) -> Unit,
    isLoading: Boolean,
    photos: List<ImportedFile>,
    query: String,
    displayMode: PhotoDisplayMode,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxSize()) {
        when {
            // Loading is checked before emptiness, so the empty message appears only after a fetch
            // has finished with no results. The "all" query gets its own empty message.
            isLoading -> LoadingIndicator()

            photos.isEmpty() ->
                EmptyState(
                    message = if (query == "all") "暂无照片" else "未找到相关照片",
                    modifier = Modifier.fillMaxSize()
                )

            displayMode == PhotoDisplayMode.GRID ->
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    // Items are keyed by hash, so hashes must be unique within photos, as Compose
                    // lazy layouts require. A tap toggles selection while selecting and otherwise
                    // opens the photo with the whole loaded list. A long press starts selection
                    // with this photo.
                    items(photos, key = { it.hash }) { photo ->
                        PhotoGridCell(
                            photo = photo,
                            isSelectionMode = isSelectionMode,
                            isSelected = photo.hash in selectedIds,
                            onClick = {
                                if (isSelectionMode) selectionState?.toggle(photo.hash)
                                else onPhotoClick(photo, photos)
                            },
                            onLongClick = { selectionState?.activate(photo.hash) }
                        )
                    }
                }

            else ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // List rows get separate select and click callbacks, so PhotoListItem decides
                    // which one to call in selection mode. onClick here always forwards to
                    // onPhotoClick with the whole loaded list.
                    items(photos, key = { it.hash }) { photo ->
                        PhotoListItem(
                            file = photo,
                            isSelectionMode = isSelectionMode,
                            isSelected = photo.hash in selectedIds,
                            onSelect = { selectionState?.toggle(photo.hash) },
                            onClick = { onPhotoClick(photo, photos) },
                            onLongClick = { selectionState?.activate(photo.hash) }
                        )
                    }
                }
        }
    }
}
