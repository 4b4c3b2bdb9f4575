/*
 * Lets the user build a poster from up to nine stored photos, preview it and save it to the
 * library. The activity reads photo hashes from its intent and passes them to
 * PosterGenerateScreen, which looks the files up in the database once and holds the chosen list,
 * caption text and caption position in remembered Compose state. Candidates come from a tag or
 * year-month search in a bottom sheet, and tapping one appends it to the selection. Preview and
 * Generate both render through PosterGenerator on the IO dispatcher. Generate then imports the
 * result, opens it in the detail screen and closes this one; Preview decodes it into a full-screen
 * dialog.
 */
package com.galranix.app.ui.poster

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.getYearMonthTags
import com.galranix.app.data.model.TagWithCount
import com.galranix.app.ui.common.Amber600
import com.galranix.app.ui.photos.PhotoDetailActivity
import com.galranix.app.ui.tags.component.TagSearchBottomSheet
import com.galranix.app.ui.theme.GalranixTheme
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.PosterGenerator
import com.galranix.app.utils.StoragePathManager
import com.galranix.app.utils.ThumbnailGenerator
import com.galranix.app.utils.UnifiedImportManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 海报生成页：批量入口传 "selected_hashes"（照片 hash 列表），单张入口传 "single_hash"
 */
class PosterGenerateActivity : ComponentActivity() {

    /**
     * The extras are read once here and passed down as plain values, so the screen never reads the
     * intent itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields null from getStringArrayListExtra, which becomes an empty list so
        // the screen's when-branches need no null check.
        val selectedHashes = intent.getStringArrayListExtra("selected_hashes") ?: emptyList()
        val singleHash = intent.getStringExtra("single_hash")

        // onBack finishes the activity, which is how both the back arrow and a successful save
        // leave this screen.
        setContent {
            GalranixTheme {
                PosterGenerateScreen(
                    selectedHashes = selectedHashes,
                    singleHash = singleHash,
                    onBack = { finish() }
                )
            }
        }
    }
}

/**
 * 海报生成页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosterGenerateScreen(
    selectedHashes: List<String>,
    singleHash: String?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 状态
    var posterPhotos by remember { mutableStateOf<List<ImportedFile>>(emptyList()) }
    // Holds the caption as typed; it is passed unchanged to PosterGenerator on every preview and
    // generate.
    var posterText by remember { mutableStateOf("") }
    // One of "top", "bottom" or "none", set only by the radio row below and passed to
    // PosterGenerator as is.
    var textPosition by remember { mutableStateOf("top") }
    // Filled only by a search in the picker sheet, and each search replaces the whole list; empty
    // until the first search.
    var candidatePhotos by remember { mutableStateOf<List<ImportedFile>>(emptyList()) }
    var showPhotoPicker by remember { mutableStateOf(false) }

    // While true, both action buttons are disabled and the progress bar shows, so a second
    // generate cannot start during one in progress.
    var isGenerating by remember { mutableStateOf(false) }
    // Read as a percentage: the progress bar divides it by 100, so a reported 45 draws as 0.45.
    var generateProgress by remember { mutableStateOf(0) }
    var progressMessage by remember { mutableStateOf("") }
    var showPreview by remember { mutableStateOf(false) }
    // Holds the decoded preview; it is recycled and cleared whenever the preview dialog closes.
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // 加载已选照片
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once when the screen enters composition, which suffices
        // because both hash arguments come from the intent and do not change.
        val db = AppDatabase.getInstance(context)
        // Loads every file and matches in memory, so each hash lookup below is a linear scan over
        // this list.
        val allFiles = db.fileDao().getAllFilesSuspend()
        // singleHash takes priority: if both extras are present, the batch list is ignored.
        val photos = when {
            singleHash != null -> {
                // Keeps every file whose hash equals singleHash; an unknown hash leaves the list
                // empty.
                allFiles.filter { it.hash == singleHash }
            }
            selectedHashes.isNotEmpty() -> {
                // Follows the order of the incoming hashes and drops any hash with no matching
                // file. Example: twelve hashes of which two are unknown give ten photos, and
                // take(9) below keeps the first nine.
                selectedHashes.mapNotNull { hash ->
                    allFiles.find { it.hash == hash }
                }
            }
            else -> emptyList()
        }
        // Caps the starting selection at the same limit of nine that addPhoto enforces.
        posterPhotos = photos.take(9)
    }

    // Removes by hash rather than by object identity, so a copy of the same photo from a different
    // query is also removed.
    fun removePhoto(photo: ImportedFile) {
        posterPhotos = posterPhotos.filter { it.hash != photo.hash }
    }

    // 最多 9 张，重复的照片不再添加
    fun addPhoto(photo: ImportedFile) {
        // A photo is appended only when there is room and its hash is not already present. A
        // duplicate is silently ignored; a full list shows a toast instead. Example: with nine
        // selected, any tap warns; with five selected, tapping a selected photo does nothing.
        if (posterPhotos.size < 9 && posterPhotos.none { it.hash == photo.hash }) {
            posterPhotos = posterPhotos + photo
        } else if (posterPhotos.size >= 9) {
            Toast.makeText(context, "最多只能选择9张照片", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 生成海报
     */
    fun generatePoster() {
        // Rejects an empty selection before any coroutine is launched, so the generating flags are
        // never set for it.
        if (posterPhotos.isEmpty()) {
            Toast.makeText(context, "请至少选择一张照片", Toast.LENGTH_SHORT).show()
            return
        }

        // Runs in the composition's scope, so the work is cancelled if the screen leaves
        // composition.
        scope.launch {
            isGenerating = true
            generateProgress = 0
            progressMessage = "准备..."

            try {
                // Each selected entry contributes its stored path; the order of posterPhotos is
                // the order handed to the generator.
                val photoFiles = posterPhotos.map { File(it.path) }

                // Decoding and compressing up to nine photos runs off the main thread.
                val posterFile = withContext(Dispatchers.IO) {
                    // The onProgress callback writes the message and percentage straight into the
                    // state that drives the progress bar and its label.
                    PosterGenerator.generatePoster(
                        context = context,
                        imageFiles = photoFiles,
                        posterText = posterText,
                        textPosition = textPosition,
                        textColor = Color.Black.toArgb(),
                        textSize = 36f,
                        onProgress = { message, progress ->
                            progressMessage = message
                            generateProgress = progress
                        }
                    )
                }

                DebugLogger.log("PosterGenerateScreen", "posterFile = $posterFile")
                DebugLogger.log("PosterGenerateScreen", "posterFile.exists() = ${posterFile?.exists()}")
                DebugLogger.log("PosterGenerateScreen", "posterFile.length() = ${posterFile?.length()}")

                // A null result and a path with no file on disk are both treated as a generation
                // failure.
                if (posterFile != null && posterFile.exists()) {
                    val importManager = UnifiedImportManager(context)
                    val importItem = UnifiedImportManager.ImportItem(
                        file = posterFile,
                        source = "poster"
                    )
                    // The poster is stored like any other import, tagged with source "poster", so
                    // it appears in the library as a normal file.
                    val result = importManager.importFiles(listOf(importItem), "default", "default")

                    // Only the first successful entry is used, since exactly one item was
                    // submitted.
                    if (result.successList.isNotEmpty()) {
                        val imported = result.successList.first()

                        Toast.makeText(
                            context,
                            "海报已生成并保存",
                            Toast.LENGTH_SHORT
                        ).show()

                        DebugLogger.log("PosterGenerateScreen", "海报入库成功: ${imported.hash}")

                        // Opens the new poster alone: a one-element list with start index 0.
                        val intent = Intent(context, PhotoDetailActivity::class.java)
                        intent.putParcelableArrayListExtra("extra_photos", ArrayList(listOf(imported)))
                        intent.putExtra("extra_start_index", 0)
                        context.startActivity(intent)

                        // Finishes this screen after starting the detail screen, so going back
                        // from the detail screen skips the poster editor.
                        onBack()
                    } else {
                        Toast.makeText(
                            context,
                            "海报保存失败",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        context,
                        "海报生成失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception thrown by generation or import ends up here; the finally block
                // still clears the generating state.
                DebugLogger.log("PosterGenerateScreen", "生成失败: ${e.message}")
                Toast.makeText(
                    context,
                    "生成失败: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Resetting in finally re-enables the buttons and hides the progress bar on
                // success, failure and exception alike.
                isGenerating = false
                generateProgress = 0
                progressMessage = ""
            }
        }
    }

    /**
     * 预览海报
     */
    fun previewPoster() {
        // Same empty-selection guard as generatePoster.
        if (posterPhotos.isEmpty()) {
            Toast.makeText(context, "请至少选择一张照片", Toast.LENGTH_SHORT).show()
            return
        }

        // Preview does not set isGenerating or report progress, so the progress bar stays hidden
        // while the preview renders.
        scope.launch {
            try {
                val photoFiles = posterPhotos.map { File(it.path) }

                val posterFile = withContext(Dispatchers.IO) {
                    // Renders with the same text, position, colour and size as generatePoster, so
                    // the preview matches what Generate would save, but the file is not imported.
                    PosterGenerator.generatePoster(
                        context = context,
                        imageFiles = photoFiles,
                        posterText = posterText,
                        textPosition = textPosition,
                        textColor = Color.Black.toArgb(),
                        textSize = 36f,
                        onProgress = null
                    )
                }

                if (posterFile != null && posterFile.exists()) {
                    // If decodeFile returns null, showPreview still becomes true, but the dialog
                    // condition below also requires a bitmap, so nothing is shown.
                    previewBitmap = BitmapFactory.decodeFile(posterFile.absolutePath)
                    showPreview = true
                } else {
                    Toast.makeText(
                        context,
                        "预览生成失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                DebugLogger.log("PosterGenerateScreen", "预览失败: ${e.message}")
                Toast.makeText(
                    context,
                    "预览失败: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // The body stacks caption input, position choice, the current selection, the candidate grid,
    // optional progress and the action buttons, top to bottom.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("生成海报") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Amber600,
                    navigationIconContentColor = Color.Black,
                    titleContentColor = Color.Black
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every keystroke updates posterText; nothing is rendered until Preview or Generate is
            // pressed.
            OutlinedTextField(
                value = posterText,
                onValueChange = { posterText = it },
                label = { Text("海报文字") },
                modifier = Modifier.fillMaxWidth()
            )

            // 文字位置
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each pair is a stored value and its label; the radio button for a value is
                // selected when it equals textPosition.
                listOf("top" to "顶部", "bottom" to "底部", "none" to "无").forEach { (position, label) ->
                    RadioButton(
                        selected = textPosition == position,
                        onClick = { textPosition = position }
                    )
                    // The label is plain text, so only the radio button itself reacts to taps.
                    Text(text = label)
                }
            }

            // 已选照片
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Shows the selection in order, each item with its own remove button.
                posterPhotos.forEach { photo ->
                    SelectedPhotoItem(
                        photo = photo,
                        onRemove = { removePhoto(photo) }
                    )
                }
                // Hides the add tile once nine photos are selected, matching the cap in addPhoto.
                if (posterPhotos.size < 9) {
                    AddPhotoPlaceholder(onClick = { showPhotoPicker = true })
                }
            }

            // 候选照片
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A candidate counts as selected when its hash is in posterPhotos, which disables
                // its click and shows the check overlay.
                items(candidatePhotos) { photo ->
                    CandidatePhotoItem(
                        photo = photo,
                        isSelected = posterPhotos.any { it.hash == photo.hash },
                        onClick = { addPhoto(photo) }
                    )
                }
            }

            // Visible only while generatePoster runs; preview does not set this flag.
            if (isGenerating) {
                // progress is given as a lambda, so the bar reads generateProgress each time it
                // draws.
                LinearProgressIndicator(
                    progress = { generateProgress / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
                // Shows the latest message from PosterGenerator, or the initial "准备..." set before
                // generation starts.
                Text(
                    text = progressMessage,
                    fontSize = 12.sp
                )
            }

            // The two buttons share the row width equally through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Disabled during generation; previews themselves may be triggered again while one
                // is still rendering.
                OutlinedButton(
                    onClick = { previewPoster() },
                    enabled = !isGenerating,
                    modifier = Modifier.weight(1f)
                ) {
                    // Preview builds a poster file and shows it without adding it to the library.
                    Text("预览")
                }
                // Generate builds, imports and opens the poster, then leaves this screen.
                Button(
                    onClick = { generatePoster() },
                    enabled = !isGenerating,
                    modifier = Modifier.weight(1f)
                ) {
                    // This label starts the full flow handled in generatePoster.
                    Text("生成")
                }
            }
        }
    }

    // 照片选择对话框
    if (showPhotoPicker) {
        // These states live inside the conditional block, so they are discarded when the picker
        // closes and refilled each time it opens.
        val allTags = remember { mutableStateOf<List<TagWithCount>>(emptyList()) }
        val allYearMonthTags = remember { mutableStateOf<List<String>>(emptyList()) }
        // The database instance is only read inside the effect below.
        val db = AppDatabase.getInstance(context)
        // Runs each time the picker enters composition, loading tags with counts and the
        // year-month list before the sheet can offer them.
        LaunchedEffect(Unit) {
            // Until this finishes, the sheet receives the empty initial lists.
            allTags.value = db.tagDao().getAllTagsWithCount()
            // getYearMonthTags receives the context and supplies the values for the time search.
            allYearMonthTags.value = getYearMonthTags(context)
        }
        // Either search replaces candidatePhotos with its results and closes the sheet only after
        // the query returns; dismissing leaves the candidates unchanged.
        TagSearchBottomSheet(
            allTags = allTags.value,
            allYearMonthTags = allYearMonthTags.value,
            onTagSearch = { query ->
                scope.launch {
                    // Replaces the candidates outright, so photos already selected stay in
                    // posterPhotos even if the new results do not include them.
                    candidatePhotos = AppDatabase.getInstance(context).fileDao().searchFilesByTag(query)
                    // Closed after the query, so the grid never shows with the sheet still on top.
                    showPhotoPicker = false
                }
            },
            onTimeSearch = { year, month ->
                scope.launch {
                    // Same replace-then-close order as the tag search, using the year and month
                    // chosen in the sheet.
                    candidatePhotos = AppDatabase.getInstance(context).fileDao().getFilesByYearMonth(year, month)
                    // Closed after the query has replaced the candidates.
                    showPhotoPicker = false
                }
            },
            onDismiss = { showPhotoPicker = false }
        )
    }

    // 预览对话框
    if (showPreview && previewBitmap != null) {
        // Three ways close the preview: system dismissal, a tap anywhere on the image and the
        // close button. Each hides the dialog, recycles the bitmap and clears the state, so no
        // closed preview keeps its pixel memory.
        Dialog(
            onDismissRequest = {
                showPreview = false
                previewBitmap?.recycle()
                previewBitmap = null
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // The black full-screen box acts as one large tap target that closes the preview.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable {
                        // Clearing showPreview first removes the dialog on the next composition,
                        // before the recycled bitmap could be drawn again.
                        showPreview = false
                        // recycle frees the bitmap's pixel memory; setting the state to null right
                        // after makes the dialog condition false.
                        previewBitmap?.recycle()
                        // A null bitmap also keeps the dialog hidden if showPreview were set again
                        // without a new decode.
                        previewBitmap = null
                    }
            ) {
                // The enclosing condition requires previewBitmap to be non-null whenever this
                // content is composed.
                Image(
                    bitmap = previewBitmap!!.asImageBitmap(),
                    contentDescription = "海报预览",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

                // Placed after the image so it draws on top of it, in the top-right corner.
                IconButton(
                    onClick = {
                        showPreview = false
                        previewBitmap?.recycle()
                        previewBitmap = null
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                ) {
                    // White tint keeps the icon visible against the black background.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * 已选照片项
 */
@Composable
private fun SelectedPhotoItem(
    photo: ImportedFile,
    onRemove: () -> Unit
) {
    // Context is needed only to build a StoragePathManager for thumbnail generation.
    val context = LocalContext.current
    // A MIME type starting with "video" marks the item as a video; all other types are shown as
    // images.
    val isVideo = photo.mimeType.startsWith("video")
    // Videos show their stored thumbnail when a path is recorded; otherwise, and for every image,
    // the original file is given to the image loader.
    val imageFile = if (isVideo && !photo.thumbnailPath.isNullOrEmpty()) {
        File(photo.thumbnailPath)
    } else {
        File(photo.path)
    }

    // 对于视频文件，如果缩略图为空或不存在，自动生成
    LaunchedEffect(photo.hash, isVideo) {
        // Generates a thumbnail when none is recorded or when the recorded file no longer exists
        // on disk.
        if (isVideo && (photo.thumbnailPath.isNullOrEmpty() || !File(photo.thumbnailPath).exists())) {
            val storagePathManager = StoragePathManager(context)
            // The thumbnail is built from the original video file, and StoragePathManager is
            // passed in for the generator to use.
            ThumbnailGenerator.generateAndSaveVideoThumbnail(File(photo.path), storagePathManager)
        }
    }

    // Fixed 100dp square tiles, the same size as the add tile, so the horizontal row lines up.
    Box(
        modifier = Modifier
            .size(100.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // Crop fills the square tile and cuts off whatever falls outside it.
        Image(
            painter = rememberAsyncImagePainter(model = imageFile),
            contentDescription = photo.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // 视频标识
        if (isVideo) {
            // The dark layer sits under the delete button, which is declared later and therefore
            // stays on top and clickable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center
            ) {
                // Play icon marks videos only; images get no overlay.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "视频",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }

        // 删除按钮
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
        ) {
            // The small close icon is centred in a 24dp dark circle so it reads against any photo.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "删除",
                modifier = Modifier.size(16.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * 添加照片占位符
 */
@Composable
private fun AddPhotoPlaceholder(onClick: () -> Unit) {
    // Same size and corner radius as SelectedPhotoItem, with a grey border to mark it as an empty
    // slot.
    Box(
        modifier = Modifier
            .size(100.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the plus icon above its label in the centre of the tile.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Grey tint matches the border and label to show it is a placeholder.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "添加",
                modifier = Modifier.size(32.dp),
                tint = Color.Gray
            )
            // Small grey label under the icon.
            Text(
                text = "添加",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * 候选照片项
 */
@Composable
private fun CandidatePhotoItem(
    photo: ImportedFile,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Same video test as SelectedPhotoItem, but candidates never generate missing thumbnails.
    val isVideo = photo.mimeType.startsWith("video")
    // A video with no recorded thumbnail falls back to its original file as the image model.
    val imageFile = if (isVideo && !photo.thumbnailPath.isNullOrEmpty()) {
        File(photo.thumbnailPath)
    } else {
        File(photo.path)
    }

    // aspectRatio(1f) makes each cell square at whatever width the four-column grid gives it.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = !isSelected, onClick = onClick)
    ) {
        // Loaded asynchronously, so scrolling the grid does not wait on disk reads.
        Image(
            painter = rememberAsyncImagePainter(model = imageFile),
            contentDescription = photo.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // 视频标识
        if (isVideo) {
            // Lighter dim than on selected tiles, leaving the thumbnail clearly visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center
            ) {
                // Play icon is smaller than the one on selected tiles to suit the smaller cells.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "视频",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
        }

        // The check overlay is drawn after the video layer, so a selected video shows both dims
        // stacked.
        if (isSelected) {
            // Half-black cover marks the photo as already in the poster; its click is disabled
            // above.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) {
                // The white check is the only visual cue that this candidate is selected.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "已选中",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
    }
}
