/*
 * Shows a photo browser with four data modes held by TagsViewModel: all photos, search results,
 * photos grouped by tag and photos grouped by taken month. The view model's uiState decides what
 * is drawn. The composable keeps its own state for the search sheet, the multi-select bar and the
 * dialogs that bar opens. Selection is keyed by photo hash, and batch actions match the selected
 * hashes against the current mode's list before they download, share, build a poster, add tags or
 * delete. Results from the detail screen come back through an activity-result launcher and either
 * reload the current mode through a watched counter or start a new search.
 */
package com.galranix.app.ui.tags

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.model.TagWithCount
import com.galranix.app.ui.common.AddTagBottomSheet
import com.galranix.app.ui.common.CantDeleteDialog
import com.galranix.app.ui.common.DeleteConfirmDialog
import com.galranix.app.ui.common.DownloadConfirmDialog
import com.galranix.app.ui.common.EmptyState
import com.galranix.app.ui.common.LoadingIndicator
import com.galranix.app.ui.common.state.rememberSelectionState
import com.galranix.app.ui.poster.PosterGenerateActivity
import com.galranix.app.ui.tags.component.TagSearchBottomSheet
import com.galranix.app.ui.tags.viewmodel.DataMode
import com.galranix.app.ui.tags.viewmodel.DisplayMode
import com.galranix.app.ui.tags.viewmodel.TagsViewModel
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.FileDownloader
import com.galranix.app.utils.FileShareHelper
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * shouldShowSearchSheet is a request from the parent. The screen opens the sheet and then calls
 * onSearchSheetShown so the parent can clear the request. onSelectionModeChange receives every
 * value of the selection-mode flag, including the first one.
 */
@Composable
fun TagsScreen(
    shouldShowSearchSheet: Boolean = false,
    onSearchSheetShown: () -> Unit = {},
    onSelectionModeChange: (Boolean) -> Unit = {},
    onPhotoClick: (ImportedFile, List<ImportedFile>) -> Unit = { _, _ -> },
    viewModel: TagsViewModel = viewModel()
) {
    // The context is used for toasts, intents and the database, and it is passed down to every
    // item composable.
    val context = LocalContext.current
    // Batch work is launched in this owner's lifecycleScope rather than a composition scope, so it
    // keeps running if this composable leaves composition and is cancelled only with the owner's
    // lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiState by viewModel.uiState.collectAsState()
    
    // Seeded from the parameter, so a first composition with true opens the sheet at once. Later
    // requests arrive through the effect below.
    var showSearchSheet by remember { mutableStateOf(shouldShowSearchSheet) }
    var showMenu by remember { mutableStateOf(false) }

    // The key lambda makes the hash the selection id, so two files with the same hash are selected
    // or cleared together.
    val selectionState = rememberSelectionState<ImportedFile> { it.hash }
    val isSelectionMode by selectionState.isActive.collectAsState()
    val selectedIds by selectionState.selectedIds.collectAsState()
    // Keyed on the flag, so the parent hears the initial value and then each change, but not
    // repeated equal values.
    LaunchedEffect(isSelectionMode) {
        onSelectionModeChange(isSelectionMode)
    }
    
    LaunchedEffect(shouldShowSearchSheet) {
        // If the parent flips the request back to false during the pause, the effect is cancelled
        // and restarted, so the sheet does not open and onSearchSheetShown is not called. Clearing
        // the request after the sheet is open does not close it, because showSearchSheet is local.
        if (shouldShowSearchSheet) {
            // Short pause before opening the sheet
            delay(150L)
            showSearchSheet = true
            onSearchSheetShown()
        }
    }

    // The sheet lists the tags and taken months as they are when it opens, so tags and photos
    // added since the view model was created show up too.
    LaunchedEffect(showSearchSheet) {
        if (showSearchSheet) {
            viewModel.loadAllTagsForPicker()
            viewModel.loadAllYearMonthTags()
        }
    }
    
    // Incremented to reload the data of the current mode
    val refreshTriggerState = remember { mutableStateOf(0) }
    // The delegate lets handlers write refreshTrigger++, while refreshTriggerState itself is
    // handed to the batch delete and add-tag coroutines, which can then write the counter outside
    // this composition.
    var refreshTrigger by refreshTriggerState
    
    // Runs once each time the screen enters composition and always loads the all-photos mode,
    // whatever mode was shown before.
    LaunchedEffect(Unit) {
        DebugLogger.log("TagsScreen", "页面进入，加载全部照片")
        viewModel.loadAllPhotos()
    }
    
    // The counter starts at 0 and the guard skips that value, so entering the screen does not load
    // twice. The mode is read when the counter changes. For example, a bump from 0 to 1 in
    // TIME_GROUP calls loadTimeGroupedPhotos, and a bump in SEARCH with an empty query reloads
    // nothing.
    LaunchedEffect(refreshTrigger) {
        if (refreshTrigger > 0) {
            DebugLogger.log("TagsScreen", "刷新数据，触发器=$refreshTrigger")
            when (uiState.dataMode) {
                DataMode.ALL_PHOTOS -> viewModel.loadAllPhotos()
                DataMode.TAG_GROUP -> viewModel.loadTagGroupedPhotos()
                DataMode.TIME_GROUP -> viewModel.loadTimeGroupedPhotos()
                DataMode.SEARCH -> if (uiState.searchQuery.isNotEmpty()) viewModel.executeSearch(uiState.searchQuery)
            }
        }
    }
    
    // Holds the files waiting on the download dialog. It is filled by handleBatchDownload and
    // emptied on confirm or dismiss.
    var downloadFiles by remember { mutableStateOf<List<File>>(emptyList()) }
    var showDownloadDialog by remember { mutableStateOf(false) }
    var showBatchDeleteDialog by remember { mutableStateOf(false) }
    val showCantDeleteDialog = remember { mutableStateOf(false) }
    // Kept as a state holder so runBatchDelete receives the holder and not a snapshot of the list.
    val pendingDeleteFilesState = remember { mutableStateOf<List<ImportedFile>>(emptyList()) }
    var pendingDeleteFiles by pendingDeleteFilesState
    
    // Only the two flat modes have a photo list. In the grouped modes this is empty, so the
    // filters in download, share, poster and delete find nothing there.
    val currentPhotos: List<ImportedFile> = when (uiState.dataMode) {
        DataMode.ALL_PHOTOS -> uiState.allPhotos
        DataMode.SEARCH -> uiState.searchResults
        else -> emptyList()
    }
    
    // The filter keeps the order of the current list, not the order of selection. This only stages
    // the files and opens the confirm dialog. The copy starts in confirmBatchDownload.
    fun handleBatchDownload() {
        val selectedFiles = currentPhotos.filter { selectionState.isSelected(it.hash) }
            .map { File(it.path) }
        if (selectedFiles.isNotEmpty()) {
            downloadFiles = selectedFiles
            showDownloadDialog = true
        } else {
            Toast.makeText(context, "请先选择要下载的照片", Toast.LENGTH_SHORT).show()
        }
    }
    
    // Sharing starts without a confirm dialog. Any error text the helper reports is shown as a
    // toast.
    fun handleBatchShare() {
        val selectedFiles = currentPhotos.filter { selectionState.isSelected(it.hash) }
            .map { File(it.path) }
        if (selectedFiles.isNotEmpty()) {
            FileShareHelper.shareMultipleFiles(context, selectedFiles) { error ->
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "请先选择要分享的照片", Toast.LENGTH_SHORT).show()
        }
    }
    
    // The hashes go to PosterGenerateActivity as a string list extra named "selected_hashes", in
    // the order of the current list.
    fun handleBatchPoster() {
        val selectedHashes = currentPhotos.filter { selectionState.isSelected(it.hash) }.map { it.hash }
        if (selectedHashes.isEmpty()) {
            Toast.makeText(context, "请先选择要生成海报的照片", Toast.LENGTH_SHORT).show()
            return
        }
        val posterIntent = Intent(context, PosterGenerateActivity::class.java)
        posterIntent.putStringArrayListExtra("selected_hashes", ArrayList(selectedHashes))
        context.startActivity(posterIntent)
    }
    
    // The coroutine body reads downloadFiles when it starts. lifecycleScope dispatches on
    // Main.immediate, so from this main-thread click it starts at once and reads the list before
    // the next line empties it. The selection is then cleared without waiting for the download.
    fun confirmBatchDownload() {
        showDownloadDialog = false
        lifecycleOwner.lifecycleScope.launch { runBatchDownload(context, downloadFiles) }
        downloadFiles = emptyList()
        selectionState.deactivate()
    }
    
    // With nothing matched, this returns silently, unlike the other batch actions, which show a
    // toast.
    fun handleBatchDelete() {
        val selectedFiles = currentPhotos.filter { selectionState.isSelected(it.hash) }
        if (selectedFiles.isNotEmpty()) {
            // Files that still carry tags cannot be deleted
            val hasTagFile = selectedFiles.any { !it.tags.isNullOrEmpty() && it.tags!!.split(",").any { tag -> tag.isNotEmpty() } }
            if (hasTagFile) {
                showCantDeleteDialog.value = true
            } else {
                pendingDeleteFiles = selectedFiles
                showBatchDeleteDialog = true
            }
        }
    }
    
    // pendingDeleteFiles is not cleared here. runBatchDelete receives its holder, together with
    // the selection and the refresh counter.
    fun confirmBatchDelete() {
        showBatchDeleteDialog = false
        lifecycleOwner.lifecycleScope.launch {
            runBatchDelete(context, selectionState, pendingDeleteFilesState, refreshTriggerState)
        }
    }
    
    // This tag list belongs to the add-tag sheet only. The search sheet uses
    // uiState.allTagsForPicker from the view model.
    val showBatchAddTagSheet = remember { mutableStateOf(false) }
    val allTagsForPicker = remember { mutableStateOf<List<TagWithCount>>(emptyList()) }
    // Reading the value into a plain val makes the effect key the boolean, so the query runs each
    // time the sheet goes from closed to open.
    val showBatchAddTagSheetValue = showBatchAddTagSheet.value
    LaunchedEffect(showBatchAddTagSheetValue) {
        if (showBatchAddTagSheetValue) {
            // The query runs inside the effect coroutine after the sheet is already composed.
            // Until it returns, the sheet shows the previous list, which is empty on the first
            // open.
            val allTags = AppDatabase.getInstance(context).tagDao().getAllTagsWithCount()
            allTagsForPicker.value = allTags
            DebugLogger.log("TagsScreen", "弹窗打开，刷新标签列表，数量=${allTags.size}")
        }
    }
    
    // This checks selectedIds and not the current list, so the sheet can open in any mode. The
    // photos to tag are picked later by runAddTags from currentPhotos.
    fun handleBatchAddTag() {
        if (selectedIds.isEmpty()) {
            Toast.makeText(context, "请先选择要添加标签的照片", Toast.LENGTH_SHORT).show()
            return
        }
        showBatchAddTagSheet.value = true
    }
    
    // The launcher stays registered across recompositions, and the item composables use it to open
    // detail screens.
    val detailLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Results other than RESULT_OK are ignored, and so are filter types that are null or
            // not in the list below.
            val filterTag = result.data?.getStringExtra("filter_tag")
            val filterType = result.data?.getStringExtra("filter_type")
            DebugLogger.log("TagsScreen", "收到详情页返回: filterType=$filterType, filterTag=$filterTag")
            
            // Each time-like type becomes a prefixed search query. For example, filter_type "tag"
            // with filter_tag "x" runs executeSearch("tag:x"), which the chip row shows as a
            // single chip "x". "untagged" ignores the tag value but still needs it to be non-null.
            when (filterType) {
                "refresh", "refresh_delete" -> refreshTrigger++
                "untagged" -> if (filterTag != null) viewModel.executeSearch("untagged")
                "tag" -> if (filterTag != null) viewModel.executeSearch("tag:$filterTag")
                "time" -> if (filterTag != null) viewModel.executeSearch("time:$filterTag")
                "year" -> if (filterTag != null) viewModel.executeSearch("year:$filterTag")
                "year_month" -> if (filterTag != null) viewModel.executeSearch("year_month:$filterTag")
                "month_day" -> if (filterTag != null) viewModel.executeSearch("month_day:$filterTag")
                "day" -> if (filterTag != null) viewModel.executeSearch("day:$filterTag")
            }
        }
    }
    
    // A Box lets the batch bar overlay the bottom of whichever content is shown.
    Box(modifier = Modifier.fillMaxSize()) {
        when {
            // The branches are checked in order, so loading wins over every empty state and the
            // empty states win over the mode content.
            uiState.isLoading -> LoadingIndicator()
            
            uiState.dataMode == DataMode.ALL_PHOTOS && uiState.allPhotos.isEmpty() ->
                EmptyState(message = "暂无照片", modifier = Modifier.fillMaxSize())
            
            // The grouped case that follows tests both grouped lists, so its empty message shows
            // only when both are empty. Otherwise the branch for the current mode is drawn from
            // its own list.
            uiState.dataMode == DataMode.SEARCH && uiState.searchResults.isEmpty() ->
                EmptyState(message = "未找到相关照片", modifier = Modifier.fillMaxSize())
            
            (uiState.dataMode == DataMode.TAG_GROUP || uiState.dataMode == DataMode.TIME_GROUP) &&
                uiState.tagGroupedPhotos.isEmpty() && uiState.timeGroupedPhotos.isEmpty() ->
                EmptyState(
                    message = if (uiState.dataMode == DataMode.TAG_GROUP) "暂无标签" else "暂无照片",
                    modifier = Modifier.fillMaxSize()
                )
            
            else -> when (uiState.dataMode) {
                // The toggle row sits above the photos. The layout shows either a grid or a list,
                // depending on the shared display mode.
                DataMode.ALL_PHOTOS -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The toggle is hidden during selection, so the layout cannot change under
                        // the selected items.
                        if (!isSelectionMode) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The display mode is shared by all photos and search results. The
                                // icon and its label name the mode the tap switches to.
                                IconButton(onClick = { viewModel.toggleDisplayMode() }) {
                                    Icon(
                                        imageVector = if (uiState.displayMode == DisplayMode.GRID) Icons.Default.List else Icons.Default.GridOn,
                                        contentDescription = if (uiState.displayMode == DisplayMode.GRID) "列表模式" else "网格模式"
                                    )
                                }
                            }
                        }
                        
                        if (uiState.displayMode == DisplayMode.GRID) {
                            // Three fixed columns with 1dp gaps and no outer padding.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(0.dp),
                                verticalArrangement = Arrangement.spacedBy(1.dp),
                                horizontalArrangement = Arrangement.spacedBy(1.dp)
                            ) {
                                // Items are keyed by hash, and Compose rejects duplicate keys in
                                // one lazy list, so hashes must be unique within allPhotos.
                                items(
                                    count = uiState.allPhotos.size,
                                    key = { index -> uiState.allPhotos[index].hash }
                                ) { index ->
                                    PhotoGridItem(
                                        photos = uiState.allPhotos,
                                        index = index,
                                        selectionState = selectionState,
                                        isSelectionMode = isSelectionMode,
                                        detailLauncher = detailLauncher,
                                        context = context,
                                        uiState = uiState,
                                        selectedIds = selectedIds
                                    )
                                }
                            }
                        } else {
                            // The list rows also receive the view model, which the grid cells do
                            // not get.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(
                                    count = uiState.allPhotos.size,
                                    key = { index -> uiState.allPhotos[index].hash }
                                ) { index ->
                                    PhotoListItem(
                                        photos = uiState.allPhotos,
                                        index = index,
                                        selectionState = selectionState,
                                        isSelectionMode = isSelectionMode,
                                        detailLauncher = detailLauncher,
                                        context = context,
                                        uiState = uiState,
                                        viewModel = viewModel,
                                        selectedIds = selectedIds
                                    )
                                }
                            }
                        }
                    }
                }
                
                // Search mode reuses the all-photos layout over searchResults and adds a chip row
                // that shows the active query.
                DataMode.SEARCH -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (!isSelectionMode) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The weight lets the chips take the leftover width while the
                                // toggle button keeps its own size at the end.
                                LazyRow(
                                    modifier = Modifier.weight(1f),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Chips are derived from the query text. For example "tag:a,
                                    // b" gives "a" and "b" trimmed, while a single "tag: a" is
                                    // kept untrimmed. "untagged" gets its own label. The time
                                    // prefixes show their value, and the search sheet's plain
                                    // text "a,b" gives one chip per tag.
                                    val searchTags = when {
                                        // An empty query gives no chips.
                                        uiState.searchQuery.isNotEmpty() -> {
                                            when {
                                                uiState.searchQuery.startsWith("tag:") -> {
                                                    val tagPart = uiState.searchQuery.removePrefix("tag:")
                                                    if (tagPart.contains(",")) tagPart.split(",").map { it.trim() } else listOf(tagPart)
                                                }
                                                uiState.searchQuery.startsWith("time:") -> listOf(uiState.searchQuery.removePrefix("time:"))
                                                uiState.searchQuery.startsWith("year_month:") -> listOf(uiState.searchQuery.removePrefix("year_month:"))
                                                uiState.searchQuery == "untagged" -> listOf("无标签")
                                                // "year_month:" and "month_day:" do not start with
                                                // "year:" or "day:", so the earlier branches and
                                                // this test do not overlap. substringAfter cuts at
                                                // the first colon, so "day:x:y" shows "x:y".
                                                listOf("year:", "day:", "month_day:").any { uiState.searchQuery.startsWith(it) } ->
                                                    listOf(uiState.searchQuery.substringAfter(":"))
                                                else -> uiState.searchQuery.split(",").map { it.trim() }
                                            }
                                        }
                                        else -> emptyList()
                                    }
                                    // Chips are addressed by index with no key, so they are
                                    // recreated whenever the query changes.
                                    items(searchTags.size) { index ->
                                        SearchTagChip(tag = searchTags[index])
                                    }
                                }
                                
                                // This is the same toggle as in the all-photos mode, so a change
                                // here also applies there.
                                IconButton(onClick = { viewModel.toggleDisplayMode() }) {
                                    Icon(
                                        imageVector = if (uiState.displayMode == DisplayMode.GRID) Icons.Default.List else Icons.Default.GridOn,
                                        contentDescription = if (uiState.displayMode == DisplayMode.GRID) "列表模式" else "网格模式"
                                    )
                                }
                            }
                        }
                        
                        // The grid and list below match the all-photos mode except that they read
                        // searchResults, so hashes must be unique there too.
                        if (uiState.displayMode == DisplayMode.GRID) {
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(0.dp),
                                verticalArrangement = Arrangement.spacedBy(1.dp),
                                horizontalArrangement = Arrangement.spacedBy(1.dp)
                            ) {
                                items(
                                    count = uiState.searchResults.size,
                                    key = { index -> uiState.searchResults[index].hash }
                                ) { index ->
                                    PhotoGridItem(
                                        photos = uiState.searchResults,
                                        index = index,
                                        selectionState = selectionState,
                                        isSelectionMode = isSelectionMode,
                                        detailLauncher = detailLauncher,
                                        context = context,
                                        uiState = uiState,
                                        selectedIds = selectedIds
                                    )
                                }
                            }
                        } else {
                            // Search rows also receive the view model, like the all-photos rows.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(
                                    count = uiState.searchResults.size,
                                    key = { index -> uiState.searchResults[index].hash }
                                ) { index ->
                                    PhotoListItem(
                                        photos = uiState.searchResults,
                                        index = index,
                                        selectionState = selectionState,
                                        isSelectionMode = isSelectionMode,
                                        detailLauncher = detailLauncher,
                                        context = context,
                                        uiState = uiState,
                                        viewModel = viewModel,
                                        selectedIds = selectedIds
                                    )
                                }
                            }
                        }
                    }
                }
                
                // Each tag group is keyed by its tag name, so tag names must be unique within
                // tagGroupedPhotos. Selection and the batch bar play no part in this mode.
                DataMode.TAG_GROUP -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(
                            count = uiState.tagGroupedPhotos.size,
                            key = { index -> uiState.tagGroupedPhotos[index].tagName }
                        ) { index ->
                            TagGroupItem(
                                groups = uiState.tagGroupedPhotos,
                                index = index,
                                detailLauncher = detailLauncher,
                                context = context,
                                viewModel = viewModel
                            )
                        }
                    }
                }
                
                // Each month group is keyed by yearMonth, which must be unique within
                // timeGroupedPhotos.
                DataMode.TIME_GROUP -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(
                            count = uiState.timeGroupedPhotos.size,
                            key = { index -> uiState.timeGroupedPhotos[index].yearMonth }
                        ) { index ->
                            TimeGroupItem(
                                groups = uiState.timeGroupedPhotos,
                                index = index,
                                detailLauncher = detailLauncher,
                                context = context,
                                viewModel = viewModel
                            )
                        }
                    }
                }
            }
        }
        
        // The bar needs at least one selected id. Deselecting every item hides it, even if
        // selection mode stays active.
        if (isSelectionMode && selectedIds.isNotEmpty()) {
            // The navigation-bar inset padding keeps the buttons above the system navigation bar.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every button only calls its handler. Download, add-tag and delete open a
                    // dialog or sheet, while share and poster act at once.
                    TextButton(onClick = { handleBatchDownload() }) {
                        BatchDownloadLabel()
                    }
                    TextButton(onClick = { handleBatchShare() }) {
                        BatchShareLabel()
                    }
                    TextButton(onClick = { handleBatchPoster() }) {
                        BatchPosterLabel()
                    }
                    TextButton(onClick = { handleBatchAddTag() }) {
                        BatchAddTagLabel()
                    }
                    TextButton(onClick = { handleBatchDelete() }) {
                        BatchDeleteLabel()
                    }
                }
            }
        }
    }
    
    // Size, target folder and free-space check are worked out again on every recomposition while
    // the dialog is shown.
    if (showDownloadDialog && downloadFiles.isNotEmpty()) {
        val totalSize = FileDownloader.calculateTotalSize(downloadFiles)
        val fileCount = downloadFiles.size
        val downloadDir = FileDownloader.getDownloadDir()
        val spaceEnough = FileDownloader.isSpaceEnough(totalSize)
        DownloadConfirmDialog(
            fileCount = fileCount,
            totalSize = totalSize,
            downloadDir = downloadDir,
            spaceEnough = spaceEnough,
            onConfirm = { confirmBatchDownload() },
            onDismiss = { showDownloadDialog = false; downloadFiles = emptyList() }
        )
    }
    
    // onConfirm passes the current mode's list from this composition to runAddTags, then closes
    // the sheet without waiting for the tags to be written.
    if (showBatchAddTagSheet.value) {
        AddTagBottomSheet(
            allTags = allTagsForPicker.value,
            onConfirm = { tagNames ->
                lifecycleOwner.lifecycleScope.launch { runAddTags(currentPhotos, viewModel, tagNames, context, selectionState, refreshTriggerState) }
                showBatchAddTagSheet.value = false
            },
            onDismiss = { showBatchAddTagSheet.value = false }
        )
    }
    
    // Dismissing clears the pending list. Confirming only hides the dialog and leaves clean-up to
    // runBatchDelete.
    if (showBatchDeleteDialog && pendingDeleteFiles.isNotEmpty()) {
        DeleteConfirmDialog(
            count = pendingDeleteFiles.size,
            itemName = "照片",
            onConfirm = { confirmBatchDelete() },
            onDismiss = { showBatchDeleteDialog = false; pendingDeleteFiles = emptyList() }
        )
    }
    
    // The dialog is shown when handleBatchDelete finds a tagged file among the selection. Its
    // button only closes it and leaves the selection as it was.
    if (showCantDeleteDialog.value) {
        CantDeleteDialog(onConfirm = { showCantDeleteDialog.value = false })
    }
    
    // The sheet shows the lists loaded by the showSearchSheet effect. A month pick with year Y and
    // month M runs "year_month:Y年M月", which the chip row shows as "Y年M月". Both search callbacks
    // close the sheet after starting the search.
    if (showSearchSheet) {
        TagSearchBottomSheet(
            allTags = uiState.allTagsForPicker,
            allYearMonthTags = uiState.allYearMonthTags,
            onTagSearch = { searchQuery -> 
                DebugLogger.log("TagsScreen", "标签检索: $searchQuery")
                viewModel.executeSearch(searchQuery)
                showSearchSheet = false 
            },
            onTimeSearch = { year, month ->
                DebugLogger.log("TagsScreen", "时间检索: ${year}年${month}月")
                viewModel.executeSearch("year_month:${year}年${month}月")
                showSearchSheet = false
            },
            onDismiss = { showSearchSheet = false }
        )
    }
}
