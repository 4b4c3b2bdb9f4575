/*
 * Hosts the USB backup and restore screen: the activity prepares the view model's OTG access,
 * probes for a drive once, then renders a Compose screen driven by the view model's state flows.
 * The screen shows a device card that follows DeviceStatus, an optional statistics card, and
 * backup and restore buttons that are enabled only while a drive is connected and no job runs. A
 * progress block appears under whichever job is active. One shared message dialog reports errors
 * and results and can open the missing-files list. User actions go back to the view model as plain
 * calls.
 */
package com.galranix.app.ui.backup

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.ui.backup.BackupRestoreViewModel.DeviceStatus
import com.galranix.app.ui.common.QinTopBar
import com.galranix.app.ui.common.UsbFormatGuideDialog
import com.galranix.app.ui.common.formatFileSize
import com.galranix.app.ui.missing.MissingFilesDialog
import com.galranix.app.ui.theme.GalranixTheme

/**
 * U盘备份与恢复页
 */
class BackupRestoreActivity : AppCompatActivity() {

    /**
     * Obtained through viewModels(), so the instance outlives configuration changes and is the
     * same one the screen collects from.
     */
    private val viewModel: BackupRestoreViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initOtgManager must run before any other view model call.
        viewModel.initOtgManager(this)
        // Initial probe so the device card has a real status on first display; the retry buttons
        // call the same method.
        viewModel.checkUsbDevice()

        // Content is set only after the OTG setup and the probe have been started, so the first
        // composition already reads their state.
        setContent {
            GalranixTheme {
                BackupRestoreScreen(viewModel = viewModel, onBack = { finish() })
            }
        }
    }
}

/**
 * Stateless apart from showMissingFiles; every other value is collected from the view model, so
 * each flow update recomposes the affected parts.
 */
@Composable
fun BackupRestoreScreen(
    viewModel: BackupRestoreViewModel,
    onBack: () -> Unit
) {
    val deviceStatus by viewModel.deviceStatus.collectAsState()
    val usbInfo by viewModel.usbInfo.collectAsState()
    val statistics by viewModel.statistics.collectAsState()
    val isBackingUp by viewModel.isBackingUp.collectAsState()
    val isRestoring by viewModel.isRestoring.collectAsState()
    val backupProgress by viewModel.backupProgress.collectAsState()
    val restoreProgress by viewModel.restoreProgress.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val unsupportedFsError by viewModel.unsupportedFsError.collectAsState()
    val showFormatGuide by viewModel.showFormatGuide.collectAsState()
    val restoreMissingCount by viewModel.restoreMissingCount.collectAsState()
    // Plain remember, not saveable, so an open missing-files dialog closes if the activity is
    // recreated; set from the result dialog, cleared on dismiss.
    var showMissingFiles by remember { mutableStateOf(false) }

    // Dialogs are emitted ahead of the layout and show only while their flag is true; the format
    // guide is closed through the view model, not locally.
    if (showFormatGuide) {
        UsbFormatGuideDialog(onDismiss = viewModel::dismissFormatGuide)
    }

    if (showMissingFiles) {
        MissingFilesDialog(onDismiss = { showMissingFiles = false })
    }

    // errorMessage also carries the backup/restore summaries, so the dialog is titled neutrally.
    // After a restore that recorded missing files, it also opens their list.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            title = { Text("提示") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { viewModel.clearError() }) { Text("确定") }
            },
            dismissButton = if (restoreMissingCount > 0) {
                {
                    // Sets the local flag and then clears the message, so the missing-files dialog
                    // replaces the result dialog in the same recomposition.
                    TextButton(onClick = {
                        showMissingFiles = true
                        viewModel.clearError()
                    }) { Text("查看缺失文件（$restoreMissingCount）") }
                }
            } else null,
        )
    }

    // Example: connected with a backup running gives isBusy true, so both action buttons stay
    // disabled until that job ends.
    val isBusy = isBackingUp || isRestoring
    val isConnected = deviceStatus == DeviceStatus.Connected

    Column(modifier = Modifier.fillMaxSize()) {
        QinTopBar(title = "U盘备份与恢复", onNavigationClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // U盘状态
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = when (deviceStatus) {
                        // Only the two failure states use the error container; Connecting,
                        // Connected and Disconnected share the primary container.
                        DeviceStatus.Error, DeviceStatus.UnsupportedFormat -> MaterialTheme.colorScheme.errorContainer
                        else -> MaterialTheme.colorScheme.primaryContainer
                    },
                ),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each branch fills the same centred column, so the card keeps its width while
                    // its content switches with the status.
                    when (deviceStatus) {
                        DeviceStatus.Connecting -> {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp))
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("正在连接 U 盘...", fontSize = 14.sp)
                        }
                        DeviceStatus.Connected -> {
                            Text("U盘已连接", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // Free and total space are printed as the view model supplies them;
                            // with no info only the connected label shows.
                            usbInfo?.let { info ->
                                Text("可用空间 ${info.freeSpace} / 总空间 ${info.totalSpace}", fontSize = 12.sp)
                            }
                        }
                        DeviceStatus.Disconnected -> {
                            Text("未检测到 U 盘", fontSize = 14.sp)
                            Text(
                                "请插入 U 盘后重新检测",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Re-runs the same probe as onCreate; the card changes once the view
                            // model publishes the new status.
                            Button(onClick = { viewModel.checkUsbDevice() }) { Text("重新检测") }
                        }
                        DeviceStatus.Error -> {
                            Text("❌ 连接失败", fontSize = 14.sp)
                            Spacer(modifier = Modifier.height(8.dp))
                            // Same retry path as the disconnected branch.
                            Button(onClick = { viewModel.checkUsbDevice() }) { Text("重新检测") }
                        }
                        DeviceStatus.UnsupportedFormat -> {
                            Text("❌ U盘格式不支持", fontSize = 14.sp)
                            // A null error object or a null or empty type falls back to the
                            // generic FAT32 notice below.
                            val fsType = unsupportedFsError?.detectedFsType
                            Text(
                                if (!fsType.isNullOrEmpty()) "检测到您的U盘格式为：$fsType" else "本应用仅支持FAT32格式的U盘",
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Closing goes through the view model; this card keeps showing
                                // until deviceStatus leaves UnsupportedFormat.
                                OutlinedButton(onClick = { viewModel.clearUnsupportedFsError() }) { Text("关闭") }
                                Button(onClick = { viewModel.showFormatGuide() }) { Text("怎么格式化U盘？") }
                            }
                        }
                    }
                }
            }

            // 备份统计
            statistics?.let { stats ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Shown only while statistics is non-null; totalSize goes through
                    // formatFileSize, while the counts print as raw numbers.
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("备份统计", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("共 ${stats.totalFiles} 个文件，${formatFileSize(stats.totalSize)}", fontSize = 12.sp)
                        Text("图片 ${stats.imageCount} · 视频 ${stats.videoCount}", fontSize = 12.sp)
                        Text("已备份 ${stats.backedUpCount} · 待备份 ${stats.needBackupCount}", fontSize = 12.sp)
                    }
                }
            }

            // 备份
            Button(
                onClick = { viewModel.startBackup() },
                enabled = isConnected && !isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("备份到U盘") }
            // Before the first progress update every field falls back, so the block reads 0/0 over
            // an empty bar with no file line.
            if (isBackingUp) {
                ProgressBlock(
                    label = "正在备份",
                    current = backupProgress?.current ?: 0,
                    total = backupProgress?.total ?: 0,
                    fileName = backupProgress?.fileName ?: "",
                    percentage = backupProgress?.percentage ?: 0,
                )
            }

            // 恢复
            OutlinedButton(
                onClick = { viewModel.startRestore() },
                enabled = isConnected && !isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("从U盘恢复") }
            // Same zero fallbacks as the backup block, fed from restoreProgress instead.
            if (isRestoring) {
                ProgressBlock(
                    label = "正在恢复",
                    current = restoreProgress?.current ?: 0,
                    total = restoreProgress?.total ?: 0,
                    fileName = restoreProgress?.fileName ?: "",
                    percentage = restoreProgress?.percentage ?: 0,
                )
            }
        }
    }
}

/**
 * The bar follows percentage alone, not current/total; percentage 45 fills 0.45 of the width
 * whatever the counter text says.
 */
@Composable
private fun ProgressBlock(
    label: String,
    current: Int,
    total: Int,
    fileName: String,
    percentage: Int
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        LinearProgressIndicator(
            progress = { percentage / 100f },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text("$label $current/$total", fontSize = 12.sp)
        // An empty name, including the fallback, hides the line; long names are held to a single
        // line.
        if (fileName.isNotEmpty()) {
            Text(
                fileName,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}
