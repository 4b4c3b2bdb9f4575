/*
 * Debounces sync requests. Each call cancels the pending job and starts a new one on the IO
 * dispatcher, which waits and then runs a non-manual sync through SyncManager. A Conflict result
 * is followed by resolveConflict with true for the current user. Every other result is only
 * logged, and any exception is logged and swallowed.
 */
package com.galranix.app.utils

import android.content.Context
import com.galranix.app.data.repository.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 自动同步管理器
 */
object AutoSyncManager {
    
    /**
     * Calls at 0 ms, 1500 ms and 3000 ms produce a single sync at about 5000 ms, because each call
     * restarts the wait.
     */
    private const val DEBOUNCE_DELAY_MS = 2000L // 2秒防抖
    
    private var syncJob: Job? = null
    
    fun triggerSync(context: Context, syncManager: SyncManager) {
        DebugLogger.log("AutoSyncManager", "========== triggerSync 被调用 ==========")
        // A job cancelled while it is still in delay never reaches its sync.
        syncJob?.cancel()
        
        syncJob = CoroutineScope(Dispatchers.IO).launch {
            delay(DEBOUNCE_DELAY_MS)
            
            try {
                DebugLogger.log("AutoSyncManager", "自动触发同步")
                val result = syncManager.sync(isManual = false)
                
                when (result) {
                    is SyncManager.SyncResult.Conflict -> {
                        DebugLogger.log("AutoSyncManager", "检测到冲突，自动选择本地数据上传到云端")
                        // 自动选择本地数据解决当前用户的冲突
                        val currentUser = syncManager.getCurrentUser()
                        // Without a current user, the conflict is left unresolved.
                        if (currentUser != null) {
                            syncManager.resolveConflict(currentUser.unionId, true)
                        }
                    }
                    else -> {
                        DebugLogger.log("AutoSyncManager", "自动同步结果: $result")
                    }
                }
            } catch (e: Exception) {
                DebugLogger.log("AutoSyncManager", "自动同步异常: ${e.message}")
            }
        }
    }
}
