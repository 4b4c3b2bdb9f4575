/*
 * Hosts the USB-drive import screen. The activity reads the preset tags, the entry name and the
 * auto-scan flag from its launching Intent, starts a permission controller and passes it to
 * UsbPermissionLayout. The layout shows the permission card until the controller's status becomes
 * SUCCESS. It then obtains an OtgScreenViewModel, runs its setup and device checks, and draws
 * OtgScreenContent. OtgScreenContent collects the view model's flows and draws one block for the
 * current deviceStatus, with the format guide, the import fallback and the error dialogs on top
 * when their flags or the message are set. The controller sits in Compose state, and every rebuild
 * disposes the previous one first.
 */
package com.galranix.app.ui.otg

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.ui.common.FileSelectionBar
import com.galranix.app.ui.common.QinTopBar
import com.galranix.app.ui.common.ScanStatsCard
import com.galranix.app.ui.common.UsbFormatGuideDialog
import com.galranix.app.ui.common.UsbImportFallbackDialog
import com.galranix.app.ui.common.UsbPermissionCard
import com.galranix.app.ui.common.UsbPermissionController
import com.galranix.app.ui.common.UsbOperationType
import com.galranix.app.ui.common.UsbPermissionStatus
import com.galranix.app.ui.common.formatFileSize
import com.galranix.app.ui.gallery.GalleryPickerActivity
import com.galranix.app.ui.theme.GalranixTheme
import com.galranix.app.utils.DebugLogger

/**
 * U盘导入页：先走 USB 授权（UsbPermissionController），授权成功后显示扫描与导入内容。
 * 预设标签、入口名称和是否自动扫描从 Intent 读取；由系统 USB 插入广播启动时三者都取默认值。
 */
class OtgActivity : AppCompatActivity() {

    // Compose state, so UsbPermissionLayout recomposes when onScanStart builds a new controller.
    private var controller by mutableStateOf<UsbPermissionController?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extras are missing, the tags become an empty string, the entry name becomes
        // "导入" and autoScan becomes false, which is what a launch from the system broadcast
        // receives.
        val intentTags = intent.getStringExtra(EXTRA_PRESET_TAGS) ?: ""
        val entryName = intent.getStringExtra(EXTRA_ENTRY_NAME) ?: "导入"
        val autoScan = intent.getBooleanExtra(EXTRA_AUTO_SCAN, false)
        DebugLogger.log("OtgActivity", "onCreate: tags='$intentTags', entryName='$entryName', autoScan=$autoScan")

        // This runs before setContent, so the first composition already holds either a started
        // controller or null, which shows the retry screen.
        startPermissionFlow()

        setContent {
            GalranixTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Back navigation only finishes the activity, and onDestroy then disposes
                    // whatever controller is current.
                    QinTopBar(title = "U盘导入", onNavigationClick = { finish() })
                    // onScanStart is wired to startPermissionFlow, so the retry button rebuilds
                    // the controller from scratch and assigns it to the state field, which
                    // recomposes this layout.
                    UsbPermissionLayout(
                        controller = controller,
                        intentTags = intentTags,
                        entryName = entryName,
                        autoScan = autoScan,
                        onScanStart = { startPermissionFlow() },
                        activity = this@OtgActivity,
                    )
                }
            }
        }
    }

    /**
     * Builds a controller and starts the permission flow. It stays null when the USB service is
     * unavailable, which makes UsbPermissionLayout show its retry screen.
     */
    private fun startPermissionFlow() {
        // The previous controller is disposed before the field is overwritten, so a retry does not
        // leave the old one undisposed. On the first call the field is null and nothing happens.
        controller?.dispose()
        // The safe cast yields null instead of throwing when the service is absent or of another
        // type, and the let below then leaves controller null.
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
        controller = usbManager?.let {
            // onReady only logs, and the UI reacts through controller.status instead. onCancel
            // finishes the whole activity, so cancelling authorization leaves the screen. start()
            // runs inside apply, so the field always receives an already-started controller.
            UsbPermissionController(
                activity = this,
                usbManager = it,
                operationType = UsbOperationType.SCAN,
                onReady = { DebugLogger.log("OtgActivity", "USB 授权完成") },
                onCancel = { finish() },
            ).apply { start() }
        }
    }

    override fun onDestroy() {
        // The controller is disposed before super.onDestroy while the activity it was built with
        // is still intact.
        controller?.dispose()
        super.onDestroy()
    }

    /**
     * These are the extra keys read in onCreate. A caller that sets them supplies the preset tags,
     * the entry name and the auto-scan flag.
     */
    companion object {
        const val EXTRA_PRESET_TAGS = "preset_tags"
        const val EXTRA_ENTRY_NAME = "entry_name"
        const val EXTRA_AUTO_SCAN = "auto_scan"
    }
}

/**
 * Chooses among three views: a failure screen with retry when the controller is null, the
 * permission card (plus a spinner while CHECKING) for any status other than SUCCESS, and the
 * import content once the status is SUCCESS.
 */
@Composable
fun UsbPermissionLayout(
    controller: UsbPermissionController?,
    intentTags: String,
    entryName: String,
    autoScan: Boolean,
    onScanStart: () -> Unit,
    activity: AppCompatActivity,
) {
    // The early return composes only the failure text and the retry button. Pressing retry calls
    // onScanStart, which assigns a new controller and recomposes this function with a non-null
    // one.
    if (controller == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("初始化失败", color = MaterialTheme.colorScheme.error)
                Spacer(modifier = Modifier.height(8.dp))
                Button(onClick = { onScanStart() }) { Text("重试") }
            }
        }
        return
    }

    // 直接从 controller.status 读取，确保应用状态变化时能及时反映
    // 使用 derivedStateOf 确保每次读取最新值
    val status by remember { derivedStateOf { controller.status } }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 成功状态下不显示权限卡片，直接显示主内容
        if (status != UsbPermissionStatus.SUCCESS) {
            UsbPermissionCard(
                controller = controller,
                modifier = Modifier.padding(16.dp),
            )
        }

        // Only SUCCESS and CHECKING add content below the card. Every other status falls into the
        // empty else branch.
        when (status) {
            // viewModel() looks the instance up in the current ViewModelStoreOwner, so re-entering
            // SUCCESS reuses the same view model and its state. The factory runs only when no
            // instance exists yet.
            UsbPermissionStatus.SUCCESS -> {
                // 权限成功，显示主内容
                val otgViewModel: OtgScreenViewModel = viewModel(
                    factory = OtgScreenViewModelFactory(activity, entryName)
                )
                // This runs each time the SUCCESS branch enters composition, so leaving SUCCESS
                // and returning repeats the setup and both checks. The tags are set (and the entry
                // name logged) before the checks so that the checks can see them.
                LaunchedEffect(Unit) {
                    otgViewModel.setPresetTags(intentTags)
                    otgViewModel.logEntryName(entryName)
                    otgViewModel.checkDeviceStatusOnly()
                    otgViewModel.checkDeviceWithPermission()
                }
                // intentTags is passed on as defaultTags, which both gallery navigation paths
                // forward. autoScan is passed on unchanged.
                OtgScreenContent(defaultTags = intentTags, autoScan = autoScan, viewModel = otgViewModel)
            }

            UsbPermissionStatus.CHECKING -> {
                // 初始化时显示轻量级 Loading（在权限卡片下方）
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The Box fills the space left under the permission card, so the spinner is
                    // centred there.
                    CircularProgressIndicator()
                }
            }

            else -> {
                // 其他状态只显示权限卡片
            }
        }
    }
}

/**
 * This draws one block for the current deviceStatus, plus any dialogs whose flags are set.
 */
@Composable
fun OtgScreenContent(
    defaultTags: String = "",
    autoScan: Boolean = false,
    viewModel: OtgScreenViewModel,
) {
    val context = LocalContext.current
    // When the composition's context is not an AppCompatActivity, only the error text is drawn.
    // None of the dialogs or the main content are composed in that case.
    val activity = context as? AppCompatActivity
        ?: run {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Activity 类型错误")
            }
            return
        }

    // Each collectAsState subscribes to one view model flow. Any emission recomposes this
    // function, and the values below are always the latest snapshots.
    val scanState by viewModel.scanState.collectAsState()
    val scannedFiles by viewModel.scannedFiles.collectAsState()
    val selectedFiles by viewModel.selectedFiles.collectAsState()
    val deviceStatus by viewModel.deviceStatus.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val scanStats by viewModel.scanStats.collectAsState()
    val isImporting by viewModel.isImporting.collectAsState()
    val selectedTotalSize by viewModel.selectedTotalSize.collectAsState()
    val unsupportedFsError by viewModel.unsupportedFsError.collectAsState()
    val showFormatGuide by viewModel.showFormatGuide.collectAsState()
    val showImportFallback by viewModel.showImportFallback.collectAsState()

    // 格式引导弹窗
    if (showFormatGuide) {
        UsbFormatGuideDialog(
            onDismiss = viewModel::dismissFormatGuide,
        )
    }

    // 导入失败 Fallback 弹窗
    if (showImportFallback) {
        // detectedFsType is null whenever unsupportedFsError is null, and the dialog receives that
        // null as is.
        UsbImportFallbackDialog(
            detectedFsType = unsupportedFsError?.detectedFsType,
            onOpenGallery = {
                viewModel.dismissImportFallback()
                val intent = Intent(context, GalleryPickerActivity::class.java).apply {
                    // The key is a literal here, not one of the companion constants, so the
                    // gallery screen must read the same string to receive the tags. This activity
                    // is not finished, so it stays below the gallery screen.
                    putExtra("default_tags", defaultTags)
                }
                context.startActivity(intent)
            },
            onFormatGuide = {
                viewModel.dismissImportFallback()
                viewModel.showFormatGuide()
            },
            onDismiss = viewModel::dismissImportFallback,
        )
    }

    // 错误对话框
    if (errorMessage.isNotEmpty()) {
        // Both dismissing the dialog and the confirm button call clearError. The Error,
        // Disconnected and NoPermission cards also show errorMessage, so the same text appears in
        // the card and in this dialog. Once the message is cleared, the card falls back to its
        // default text.
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            title = { Text("错误") },
            text = { Text(errorMessage) },
            confirmButton = {
                TextButton(onClick = { viewModel.clearError() }) { Text("确定") }
            },
        )
    }

    // 主内容
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Exactly one block is drawn for the current deviceStatus, and the dialogs above layer
        // over it.
        when (deviceStatus) {
            ScanStatus.Scanning -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("正在扫描 U 盘...", fontSize = 12.sp)
                        Text(
                            scanState.message,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            fontSize = 11.sp,
                        )
                        // The counter is hidden while total is 0. For example, current 3 and total
                        // 40 show "3/40".
                        if (scanState.total > 0) {
                            Text(
                                "${scanState.current}/${scanState.total}",
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }

            ScanStatus.Success -> {
                // A successful scan that found nothing shows a rescan card. Rescan is disabled
                // while isImporting is true.
                if (scannedFiles.isEmpty()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("📁 未找到图片或视频", fontSize = 14.sp)
                            Text(
                                "请确保 U 盘中有支持的图片或视频文件",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Button(
                                onClick = { viewModel.checkDeviceWithPermission() },
                                enabled = !isImporting,
                            ) { Text("重新扫描") }
                        }
                    }
                } else {
                    // 扫描统计信息
                    ScanStatsCard(
                        totalScanned = scanStats.totalScanned,
                        uniqueCount = scanStats.uniqueCount,
                        duplicateCount = scanStats.duplicateCount,
                        imageCount = scanStats.imageCount,
                        videoCount = scanStats.videoCount,
                    )

                    // 文件选择工具栏
                    FileSelectionBar(
                        totalCount = scannedFiles.size,
                        selectedCount = selectedFiles.size,
                        selectedSize = selectedTotalSize,
                        onSelectAll = viewModel::selectAll,
                        onClear = viewModel::clearSelection,
                        onImport = { viewModel.importSelectedFiles(context) },
                        isImporting = isImporting,
                    )

                    // The LazyColumn composes rows only as they scroll into view, while the stats
                    // card and the selection bar above stay fixed.
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Selection is keyed by file.hash, as the view model keeps it; the scan
                        // already dropped files with an equal hash, so each row selects alone.
                        items(scannedFiles) { file ->
                            val isFileSelected = file.hash in selectedFiles
                            // Tapping the card and tapping the checkbox both call toggleSelect on
                            // the same file, so either one flips the same hash. Both are disabled
                            // while importing, so these controls cannot change the selection
                            // during an import.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !isImporting) { viewModel.toggleSelect(file) },
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isFileSelected)
                                        MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surface,
                                ),
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // onCheckedChange ignores the boolean it is given and toggles
                                    // instead. The result still matches, because checked is
                                    // derived from the current selection.
                                    Checkbox(
                                        checked = isFileSelected,
                                        onCheckedChange = { viewModel.toggleSelect(file) },
                                        enabled = !isImporting,
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // weight(1f) gives the text column the rest of the row after
                                    // the checkbox, so a long name is cut to one line with an
                                    // ellipsis and does not push anything aside.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            file.name,
                                            fontSize = 14.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // The subtitle is the MIME type and the size joined by a
                                        // middle dot, for example "image/png · " followed by the
                                        // output of formatFileSize(file.size).
                                        Text(
                                            "${file.mimeType} · ${formatFileSize(file.size)}",
                                            fontSize = 11.sp,
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            ScanStatus.UnsupportedFormat -> {
                // U盘格式不支持 - 显示引导UI
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("❌ U盘格式不支持", fontSize = 14.sp)
                        // A null or empty fsType falls back to the generic FAT32 message. A value
                        // such as "NTFS" is shown as the detected format instead.
                        val fsType = unsupportedFsError?.detectedFsType
                        Text(
                            if (!fsType.isNullOrEmpty()) "检测到您的U盘格式为：$fsType" else "本应用仅支持FAT32格式的U盘",
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "您可以通过「从相册导入」功能完成导入",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // This passes defaultTags through the view model, while the fallback
                            // dialog path starts GalleryPickerActivity directly with the same
                            // tags.
                            Button(
                                onClick = {
                                    viewModel.navigateToGallery(context, defaultTags)
                                },
                                modifier = Modifier.weight(1f),
                            ) { Text("从相册导入") }
                            OutlinedButton(
                                onClick = { viewModel.showFormatGuide() },
                                modifier = Modifier.weight(1f),
                            ) { Text("怎么格式化U盘？") }
                        }
                    }
                }
            }

            // The card shows errorMessage when it is set, otherwise a generic connection hint. The
            // rescan button is disabled during an import.
            ScanStatus.Error -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("❌ 连接失败", fontSize = 14.sp)
                        Text(
                            if (errorMessage.isNotEmpty()) errorMessage else "请确保 U 盘已正确连接",
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(
                            onClick = { viewModel.checkDeviceWithPermission() },
                            enabled = !isImporting,
                        ) { Text("重新扫描 U 盘") }
                        // Back uses a safe cast, so it does nothing when the context is not an
                        // Activity. Unlike rescan, it is not disabled while importing.
                        OutlinedButton(
                            onClick = { (context as? Activity)?.finish() },
                        ) { Text("返回") }
                    }
                }
            }

            // 未检测到 U 盘或缺少权限：显示 view model 记下的状态，可重新扫描
            ScanStatus.Disconnected, ScanStatus.NoPermission -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // One card serves both statuses. Only this heading differs, while the
                        // message and the rescan button are shared.
                        Text(
                            if (deviceStatus == ScanStatus.NoPermission) "🔒 缺少 U 盘访问权限" else "🔌 未检测到 U 盘",
                            fontSize = 14.sp,
                        )
                        Text(
                            if (errorMessage.isNotEmpty()) errorMessage else "请插入 U 盘后重新扫描",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(
                            onClick = { viewModel.checkDeviceWithPermission() },
                            enabled = !isImporting,
                        ) { Text("重新扫描 U 盘") }
                    }
                }
            }
        }
    }
}
