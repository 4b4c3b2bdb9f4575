/*
 * Keeps the settings screen's sync state for the current user: it loads the user, then that user's
 * sync config and last sync record, into read-only state flows that the UI observes. Manual sync
 * and conflict resolution set isSyncing around a call into SyncManager, publish its result and
 * then reload the sync data. Conflict dialog state is held in Compose snapshot state behind plain
 * getters rather than in flows. Repository calls are keyed by the user's unionId, and the
 * user-dependent actions do nothing while no user is loaded.
 */
package com.galranix.app.ui.settings

import android.app.Application

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galranix.app.data.entity.SyncConfigEntity
import com.galranix.app.data.entity.SyncRecordEntity
import com.galranix.app.data.entity.UserEntity
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.SyncRepository
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.utils.DebugLogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    application: Application,
    private val tagRepository: TagRepository
) : AndroidViewModel(application) {

    /**
     * These three are built here from the application, while tagRepository is supplied by the
     * factory.
     */
    private val syncManager = SyncManager(application)
    private val userRepository = UserRepository(application)
    private val syncRepository = SyncRepository(application)

    // 用户信息
    private val _user = MutableStateFlow<UserEntity?>(null)
    val user: StateFlow<UserEntity?> = _user.asStateFlow()

    // 同步配置
    private val _syncConfig = MutableStateFlow<SyncConfigEntity?>(null)
    val syncConfig: StateFlow<SyncConfigEntity?> = _syncConfig.asStateFlow()

    // 最后一次同步记录
    private val _lastSyncRecord = MutableStateFlow<SyncRecordEntity?>(null)
    val lastSyncRecord: StateFlow<SyncRecordEntity?> = _lastSyncRecord.asStateFlow()

    // 同步状态
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    // 同步结果
    private val _syncResult = MutableStateFlow<SyncManager.SyncResult?>(null)
    val syncResult: StateFlow<SyncManager.SyncResult?> = _syncResult.asStateFlow()

    // 冲突对话框
    private val _showConflictDialog = mutableStateOf(false)
    /**
     * Backed by Compose snapshot state, so a composable reading this getter recomposes when
     * showConflictDialog or dismissConflictDialog changes it, without collecting a flow.
     */
    val showConflictDialog: Boolean get() = _showConflictDialog.value

    private val _conflictResult = mutableStateOf<SyncManager.SyncResult.Conflict?>(null)
    val conflictResult: SyncManager.SyncResult.Conflict? get() = _conflictResult.value

    init {
        // Starts loading as soon as the model is created, so the flows fill without the screen
        // having to call anything first.
        loadSyncData()
    }

    /**
     * 加载同步数据
     */
    fun loadSyncData() {
        viewModelScope.launch {
            _user.value = userRepository.getCurrentUser()
            // With no current user, the config and record flows keep whatever they held before,
            // which is null on the first load.
            val currentUser = _user.value ?: return@launch
            
            _syncConfig.value = syncRepository.getSyncConfig(currentUser.unionId)
            _lastSyncRecord.value = syncRepository.getLastSyncRecord(currentUser.unionId)
        }
    }

    /**
     * 更新自动同步开关
     */
    fun updateAutoSync(enabled: Boolean) {
        viewModelScope.launch {
            val currentUser = _user.value ?: return@launch
            syncRepository.updateAutoSync(currentUser.unionId, enabled)
            // Reads the config back from the repository instead of patching it here, so the flow
            // shows what was actually stored.
            _syncConfig.value = syncRepository.getSyncConfig(currentUser.unionId)
        }
    }

    /**
     * 手动触发同步
     */
    fun manualSync() {
        viewModelScope.launch {
            DebugLogger.log("SettingsViewModel", "========== 用户点击手动同步 ==========")
            _isSyncing.value = true
            // Clears the previous outcome so the UI does not show a stale result while this sync
            // runs.
            _syncResult.value = null
            
            try {
                val result = syncManager.sync(isManual = true)
                DebugLogger.log("SettingsViewModel", "同步结果: $result")
                _syncResult.value = result
            } catch (e: Exception) {
                // 捕获所有异常，防止应用被终止
                DebugLogger.log("SettingsViewModel", "同步异常: ${e.message}")
                e.printStackTrace()
                // Any exception becomes a Failed result carrying its message, or 未知错误 when the
                // message is null.
                _syncResult.value = SyncManager.SyncResult.Failed(e.message ?: "未知错误")
            } finally {
                // 确保同步状态一定被重置
                _isSyncing.value = false
                // 无论成功或失败，都重新加载同步数据
                loadSyncData()
            }
        }
    }

    /**
     * 显示冲突对话框
     */
    fun showConflictDialog(result: SyncManager.SyncResult.Conflict) {
        // The result is set before the flag, so once the dialog shows, conflictResult is already
        // non-null.
        _conflictResult.value = result
        _showConflictDialog.value = true
    }

    /**
     * 关闭冲突对话框
     */
    fun dismissConflictDialog() {
        _showConflictDialog.value = false
        _conflictResult.value = null
    }

    /**
     * 解决冲突
     * @param chooseLocal true=选择本地，false=选择远程
     */
    fun resolveConflict(chooseLocal: Boolean) {
        viewModelScope.launch {
            val currentUser = _user.value ?: return@launch
            _isSyncing.value = true
            
            // The result replaces syncResult whatever its kind, just as in manualSync.
            val result = syncManager.resolveConflict(currentUser.unionId, chooseLocal)
            
            _syncResult.value = result
            _isSyncing.value = false
            
            // 刷新同步数据
            loadSyncData()
        }
    }

    /**
     * 跳过冲突（本次不处理）
     */
    fun incrementSkipCount() {
        viewModelScope.launch {
            val currentUser = _user.value ?: return@launch
            // Only records the skip through SyncManager; it neither closes the dialog nor changes
            // any state held here.
            syncManager.incrementConflictSkipCount(currentUser.unionId)
        }
    }

    /**
     * 登出
     */
    fun logout() {
        viewModelScope.launch {
            // The logout call completes before the local state is cleared.
            userRepository.logout()
            // With the user cleared, updateAutoSync, resolveConflict and incrementSkipCount return
            // early until a user is loaded again; the user's sync config and record go with it.
            _user.value = null
            _syncConfig.value = null
            _lastSyncRecord.value = null
        }
    }
}
