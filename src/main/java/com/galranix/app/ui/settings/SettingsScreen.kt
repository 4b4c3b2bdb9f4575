/*
 * Draws the settings page from five StateFlows of a SettingsViewModel built through a factory with
 * the Application context: account, cloud sync controls and logout. Every action goes back to the
 * view model: the auto-sync switch, manual sync, logout and conflict resolution. A LaunchedEffect
 * passes a Conflict result to showConflictDialog. The dialog itself is then driven by the view
 * model's showConflictDialog flag and conflictResult, not by syncResult directly.
 */
package com.galranix.app.ui.settings

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.TagRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设置页：账号、云同步（自动同步开关、手动同步、冲突处理）、退出登录（之后 onLogout 打开登录页）
 *
 * 顶栏和返回由 MainScreen 画，onBack 在这里不再使用。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    tagRepository: TagRepository,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the same instance for this owner on every recomposition, and the factory
    // is used only the first time. It gets the application context, cast to Application, and the
    // given TagRepository.
    val viewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModelFactory(context.applicationContext as Application, tagRepository)
    )
    val user by viewModel.user.collectAsState()
    val syncConfig by viewModel.syncConfig.collectAsState()
    val lastSyncRecord by viewModel.lastSyncRecord.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val syncResult by viewModel.syncResult.collectAsState()

    // 同步结果为冲突时弹出冲突对话框
    LaunchedEffect(syncResult) {
        // The effect restarts only when syncResult changes to an unequal value. So the same
        // Conflict left in place does not reopen the dialog after it is dismissed. The local copy
        // lets the is-check smart-cast.
        val result = syncResult
        if (result is SyncManager.SyncResult.Conflict) {
            viewModel.showConflictDialog(result)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 账号
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = "账号", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = user?.let { "已登录：${it.nickname}" } ?: "未登录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // 云同步
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(text = "云同步", style = MaterialTheme.typography.titleMedium)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "自动同步")
                        Text(
                            text = "标签和快捷入口变化后自动同步到云端",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // With no config loaded yet, the switch shows on. It is disabled while there
                    // is no logged-in user.
                    Switch(
                        checked = syncConfig?.autoSyncEnabled ?: true,
                        onCheckedChange = { viewModel.updateAutoSync(it) },
                        enabled = user != null
                    )
                }

                val record = lastSyncRecord
                Text(
                    text = if (record != null) {
                        // Date reads syncTime as epoch milliseconds. The time is shown as
                        // year-month-day and hour:minute in the device locale, followed by the
                        // success or failure word.
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.syncTime))
                        "上次同步：$time ${if (record.success) "成功" else "失败"}"
                    } else {
                        "上次同步：暂无"
                    },
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Disabled while syncing, so repeated taps cannot call manualSync again before the
                // current sync finishes.
                Button(
                    onClick = { viewModel.manualSync() },
                    enabled = !isSyncing,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The spinner uses onPrimary so it shows against the filled button background.
                    if (isSyncing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("同步中...")
                    } else {
                        Text("立即同步")
                    }
                }

                // Nothing is shown while syncResult is null. The when has no else branch, so it
                // compiles only while it covers every SyncResult subtype; a new subtype needs its
                // own message here.
                syncResult?.let { result ->
                    Text(
                        text = when (result) {
                            is SyncManager.SyncResult.Success -> "同步成功"
                            is SyncManager.SyncResult.NotLoggedIn -> "请先登录"
                            is SyncManager.SyncResult.Timeout -> "同步超时，请稍后重试"
                            is SyncManager.SyncResult.NoNetwork -> "网络不可用"
                            is SyncManager.SyncResult.Conflict -> "本地与云端数据不一致"
                            is SyncManager.SyncResult.SyncDisabled -> "自动同步已关闭"
                            is SyncManager.SyncResult.Failed -> "同步失败：${result.message}"
                        },
                        fontSize = 13.sp,
                        color = if (result is SyncManager.SyncResult.Success) {
                            // Only Success uses the primary color. Every other result, including
                            // SyncDisabled and NotLoggedIn, is shown in the error color.
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                    )
                }
            }
        }

        // 退出登录
        if (user != null) {
            // The view model logs out first, then onLogout runs. The button only appears while
            // user is non-null.
            OutlinedButton(
                onClick = {
                    viewModel.logout()
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Text("退出登录")
            }
        }
    }

    // 冲突对话框
    val conflict = viewModel.conflictResult
    // Both checks are needed: the flag says whether the dialog is open, and the local conflict
    // copy gives a non-null value for the tag count.
    if (viewModel.showConflictDialog && conflict != null) {
        // Tapping outside only closes the dialog. It neither increments the skip count nor
        // resolves the conflict.
        AlertDialog(
            onDismissRequest = { viewModel.dismissConflictDialog() },
            title = { Text("同步冲突") },
            text = { Text("本地的 ${conflict.localTagCount} 个标签与云端数据不一致，请选择保留哪一份。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.dismissConflictDialog()
                    viewModel.resolveConflict(chooseLocal = true)
                }) { Text("保留本地") }
            },
            dismissButton = {
                Row {
                    // Only "later" calls incrementSkipCount, and it does so before closing. The
                    // other two buttons close and then resolve.
                    TextButton(onClick = {
                        viewModel.incrementSkipCount()
                        viewModel.dismissConflictDialog()
                    }) { Text("稍后") }
                    // chooseLocal = false keeps the cloud copy. The dialog closes before
                    // resolveConflict is called.
                    TextButton(onClick = {
                        viewModel.dismissConflictDialog()
                        viewModel.resolveConflict(chooseLocal = false)
                    }) { Text("使用云端") }
                }
            }
        )
    }
}
