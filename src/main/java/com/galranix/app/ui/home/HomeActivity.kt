/*
 * Hosts the main Compose UI and runs two startup jobs alongside it. onCreate builds the
 * repositories and SyncManager that later steps share, styles the status bar, and schedules an
 * automatic sync three seconds later. It then sets content that decides whether to show a restore
 * or a backup reminder and draws HomeScreen inside the theme. The automatic sync restores or
 * uploads depending on whether local photos exist and what the cloud status reports. With photos
 * present it backs up only when the cloud's recorded device id matches this device. Failures on
 * these paths are logged, not shown.
 */
package com.galranix.app.ui.home

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.galranix.app.data.getPhotoCount
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.SyncRepository
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.backup.BackupRestoreActivity
import com.galranix.app.ui.common.BackupReminderDialog
import com.galranix.app.ui.common.RestoreReminderDialog
import com.galranix.app.ui.login.LoginActivity
import com.galranix.app.ui.navigation.MainScreen
import com.galranix.app.ui.theme.GalranixTheme
import com.galranix.app.utils.BackupReminderManager
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.launch

/**
 * The default onLogout does nothing; the callback is forwarded as MainScreen's navigation to
 * login.
 */
@Composable
fun HomeScreen(
    onLogout: () -> Unit = {},
    tagRepository: TagRepository,
    userRepository: UserRepository
) {
    // HomeScreen只是主容器，实际内容由各个页面处理
    MainScreen(
        onNavigateToLogin = onLogout,
        tagRepository = tagRepository,
        userRepository = userRepository
    )
}

/**
 * 首页 Activity
 */
class HomeActivity : ComponentActivity() {

    /**
     * These lateinit fields are assigned at the top of onCreate, before the coroutine and the
     * composition that read them are started.
     */
    private lateinit var userRepository: UserRepository
    private lateinit var syncRepository: SyncRepository
    private lateinit var syncManager: SyncManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // BackupReminderManager is initialised first because the effect below calls
        // shouldRemindBackup and the dialogs call setNeverRemind.
        BackupReminderManager.init(this)

        // 初始化仓库
        userRepository = UserRepository(this)
        syncRepository = SyncRepository(this)
        syncManager = SyncManager(this)

        // 初始化标签数据
        val tagRepository = TagRepository.getInstance(this)
        
        // 设置状态栏
        setupStatusBar()

        // 启动时延迟3秒后自动检查同步
        lifecycleScope.launch {
            // The delay runs on lifecycleScope, so if the activity is destroyed within the 3000 ms
            // the startup sync never runs. The delay is scheduled again on each onCreate,
            // including a recreation.
            kotlinx.coroutines.delay(3000)
            performAutoSyncOnStartup()
        }

        setContent {
            // 备份提醒状态
            val showBackupReminder = remember { mutableStateOf(false) }
            val showRestoreReminder = remember { mutableStateOf(false) }
            val context = LocalContext.current

            // 检查备份和恢复提醒
            LaunchedEffect(Unit) {
                // Reminders are keyed by unionId. With no logged-in user, neither dialog is
                // opened.
                val userId = userRepository.getCurrentUser()?.unionId
                if (userId != null) {
                    // 检查是否需要提醒下载备份
                    if (syncManager.shouldRemindRestore(userId)) {
                        showRestoreReminder.value = true
                    } else {
                        // 检查是否需要提醒备份
                        if (BackupReminderManager.shouldRemindBackup(userId, this@HomeActivity)) {
                            showBackupReminder.value = true
                        }
                    }
                }
            }

            // 显示备份提醒弹窗
            if (showBackupReminder.value) {
                // remember keeps the same lambda across recompositions while the activity and
                // context stay the same. The lambda hides the dialog first and then uploads
                // through a new SyncManager rather than the syncManager field.
                val onBackupNow: () -> Unit = remember(this@HomeActivity, context) {
                    {
                        showBackupReminder.value = false
                        lifecycleScope.launch {
                            SyncManager(context).sync(false)
                        }
                    }
                }
                val onOpenBackupPage = remember(context, this@HomeActivity) {
                    {
                        showBackupReminder.value = false
                        startActivity(Intent(context, BackupRestoreActivity::class.java))
                    }
                }
                val onNeverRemind = remember {
                    {
                        showBackupReminder.value = false
                        // Both dialogs' never-remind actions set this same flag, so declining
                        // either one also stops the other reminder type.
                        BackupReminderManager.setNeverRemind(true)
                    }
                }
                // Both dialogs are composed outside the GalranixTheme block below, so they do
                // not get that theme.
                BackupReminderDialog(
                    onBackupNow = onBackupNow,
                    onOpenBackupPage = onOpenBackupPage,
                    onNeverRemind = onNeverRemind
                )
            }

            // 显示恢复提醒弹窗
            if (showRestoreReminder.value) {
                val onRestoreNow: () -> Unit = remember(this@HomeActivity, context) {
                    {
                        showRestoreReminder.value = false
                        lifecycleScope.launch {
                            // The user is looked up again at tap time instead of reusing the
                            // userId read in the effect. If nobody is logged in by then, nothing
                            // is restored.
                            val user = UserRepository(context).getCurrentUser()
                            if (user != null) {
                                SyncManager(context).restoreFromCloud(user.unionId)
                            }
                        }
                    }
                }
                val onOpenRestorePage = remember(context, this@HomeActivity) {
                    {
                        showRestoreReminder.value = false
                        startActivity(Intent(context, BackupRestoreActivity::class.java))
                    }
                }
                val onNeverRemind = remember {
                    {
                        showRestoreReminder.value = false
                        BackupReminderManager.setNeverRemind(true)
                    }
                }
                RestoreReminderDialog(
                    onRestoreNow = onRestoreNow,
                    onOpenRestorePage = onOpenRestorePage,
                    onNeverRemind = onNeverRemind
                )
            }

            // Logout starts LoginActivity without finishing this activity, so HomeActivity stays
            // on the back stack.
            GalranixTheme {
                HomeScreen(
                    onLogout = {
                        startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
                    },
                    tagRepository = tagRepository,
                    userRepository = userRepository
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * 设置状态栏
     */
    private fun setupStatusBar() {
        // 启用边到边显示，允许内容延伸到系统栏区域
        enableEdgeToEdge()
        
        // 设置状态栏背景为透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 让内容延伸到状态栏下方，自己控制布局
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // 设置状态栏内容为深色（黑色）
        val windowInsetsController = androidx.core.view.WindowInsetsControllerCompat(
            window, window.decorView
        )
        // A light status bar appearance means dark icons, which stay readable over the transparent
        // bar and light content behind it.
        windowInsetsController.isAppearanceLightStatusBars = true
    }

    /**
     * 启动时自动同步
     *
     * 当本地没有照片时，检查云端状态：
     * - 老用户 → 从云端恢复
     * - 新用户 → 上传本地数据到云端
     */
    private suspend fun performAutoSyncOnStartup() {
        // 检查本地是否有照片
        val photoCount = getPhotoCount(this)
        // Any nonzero count, negative included, takes the device-check backup path. Only a count
        // of exactly 0 goes on to the cloud-status decision below.
        if (photoCount != 0) {
            // 本地已有照片，检查设备并按需备份
            DebugLogger.log("HomeActivity", "启动时已有照片($photoCount)，检查同步状态")
            checkAndAutoSync()
            return
        }

        DebugLogger.log("HomeActivity", "========== 启动时自动同步 ==========")
        
        val user = userRepository.getCurrentUser()
        if (user == null) {
            DebugLogger.log("HomeActivity", "用户未登录，跳过")
            return
        }

        try {
            val statusResult = syncManager.getCloudSyncStatus(user.unionId)
            // A null result or success == false is only logged, and nothing is synced.
            if (statusResult != null && statusResult.success) {
                DebugLogger.log("HomeActivity", "云端状态: isExistingUser=${statusResult.isExistingUser}, tagCount=${statusResult.tagCount}, quickEntryCount=${statusResult.quickEntryCount}")

                // Examples: an existing user with tagCount 2 and quickEntryCount 0 is restored
                // from the cloud. A new user is uploaded whatever the counts. An existing user
                // with both counts at 0 is uploaded. The else branch is reached only by an
                // existing user whose counts are neither positive nor both zero, such as tagCount
                // -1 with quickEntryCount 0.
                when {
                    // 老用户，有数据 → 从云端恢复
                    statusResult.isExistingUser && (statusResult.tagCount > 0 || statusResult.quickEntryCount > 0) -> {
                        DebugLogger.log("HomeActivity", "老用户，云端有数据 → 从云端恢复")
                        syncManager.restoreFromCloud(user.unionId)
                    }
                    // 新用户 → 上传本地数据到云端
                    !statusResult.isExistingUser -> {
                        DebugLogger.log("HomeActivity", "新用户 → 上传本地数据到云端")
                        syncManager.sync(false)
                    }
                    // 老用户但云端无数据 → 上传本地数据
                    statusResult.isExistingUser && statusResult.tagCount == 0 && statusResult.quickEntryCount == 0 -> {
                        DebugLogger.log("HomeActivity", "老用户但云端无数据 → 上传本地数据")
                        syncManager.sync(false)
                    }
                    else -> {
                        DebugLogger.log("HomeActivity", "其他情况，不自动处理")
                    }
                }
            } else {
                DebugLogger.log("HomeActivity", "获取云端状态失败")
            }
        } catch (e: Exception) {
            DebugLogger.log("HomeActivity", "自动同步异常: ${e.message}")
        }
    }

    /**
     * 检查并执行自动同步
     *
     * 当本地有照片且当前设备与云端记录的设备一致时，自动备份
     */
    private suspend fun checkAndAutoSync() {
        // With no logged-in user this returns without writing a log line, unlike
        // performAutoSyncOnStartup.
        val user = userRepository.getCurrentUser() ?: return
        
        try {
            val statusResult = syncManager.getCloudSyncStatus(user.unionId)
            if (statusResult != null && statusResult.success) {
                // 对比设备ID
                val currentDeviceId = com.galranix.app.utils.DeviceManager.getDeviceId(this)
                // Only an exact match of the two ids leads to a backup. On any difference nothing
                // is synced, and the only effect is the log entry.
                if (currentDeviceId != statusResult.deviceId) {
                    // 来自其他设备，不自动处理
                    // TODO: 这里可以添加一个弹窗询问用户
                    DebugLogger.log("HomeActivity", "设备不匹配，等待用户手动处理")
                } else {
                    // 同设备，自动备份
                    DebugLogger.log("HomeActivity", "设备匹配，自动备份")
                    syncManager.sync(false)
                }
            }
        } catch (e: Exception) {
            DebugLogger.log("HomeActivity", "检查同步状态异常: ${e.message}")
        }
    }
    
    companion object {
        // 默认预设标签数量
        private const val DEFAULT_PRESET_TAG_COUNT = 2
        // 默认快速记录数量
        private const val DEFAULT_QUICK_ENTRY_COUNT = 1
    }
}
