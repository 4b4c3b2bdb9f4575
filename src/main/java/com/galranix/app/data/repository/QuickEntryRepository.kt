/*
 * Wraps the quick-entry DAO from the shared AppDatabase. It offers a Flow for observing entries
 * and suspend reads and writes that run on Dispatchers.IO. Writes end by calling triggerAutoSync,
 * but that only reaches AutoSyncManager after setSyncManager has supplied a SyncManager. Until
 * then, writes are stored without any sync. DEFAULT_ENTRIES holds eight seed rows, which
 * initDefaultEntries inserts only into an empty table.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.dao.QuickEntryDao
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.utils.AutoSyncManager
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * 快捷入口仓储类 - 管理快捷入口数据的访问
 */
class QuickEntryRepository(val context: Context) {

    private val database = AppDatabase.getInstance(context)
    private val quickEntryDao: QuickEntryDao = database.quickEntryDao()
    /**
     * Stays null until setSyncManager is called, so writes made before that trigger no sync.
     */
    private var syncManager: SyncManager? = null

    fun setSyncManager(syncManager: SyncManager) {
        this.syncManager = syncManager
    }

    private fun triggerAutoSync() {
        syncManager?.let {
            // Called from inside each write's withContext block, so it runs on the IO dispatcher
            // after the DAO call returns. If the DAO call throws, sync is never reached.
            AutoSyncManager.triggerSync(context, it)
        }
    }

    companion object {
        private const val TAG = "QuickEntryRepository"

        /**
         * Eight rows numbered 0 to 7. The last four have two empty string values and share one
         * colour string.
         */
        val DEFAULT_ENTRIES = listOf(
            QuickEntryEntity(0, "随手拍", "", "#2196F3", true),
            QuickEntryEntity(1, "工作记录", "工作", "#FF6B6B", false),
            QuickEntryEntity(2, "我的视频", "视频", "#4ECDC4", false),
            QuickEntryEntity(3, "我的文件", "文件,单据,凭证", "#F9CA24", false),
            QuickEntryEntity(4, "", "", "#95A5A6", false),
            QuickEntryEntity(5, "", "", "#95A5A6", false),
            QuickEntryEntity(6, "", "", "#95A5A6", false),
            QuickEntryEntity(7, "", "", "#95A5A6", false)
        )
    }

    fun getAllEntries(): Flow<List<QuickEntryEntity>> {
        DebugLogger.log(TAG, "getAllEntries() 被调用，返回 Flow")
        // The Flow is returned as-is, with no dispatcher switch or sync here. When and where it is
        // collected is left to the caller.
        return quickEntryDao.getAllEntries()
    }

    suspend fun getAllEntriesSuspend(): List<QuickEntryEntity> {
        DebugLogger.log(TAG, "getAllEntriesSuspend() 被调用")
        return withContext(Dispatchers.IO) {
            val entries = quickEntryDao.getAllEntriesSuspend()
            DebugLogger.log(TAG, "getAllEntriesSuspend 返回 ${entries.size} 条记录")
            entries
        }
    }

    suspend fun insertAll(entries: List<QuickEntryEntity>) {
        DebugLogger.log(TAG, "insertAll() 被调用，数量: ${entries.size}")
        withContext(Dispatchers.IO) {
            // The whole list goes in one DAO call, so sync fires once per batch rather than once
            // per entry.
            quickEntryDao.insertAll(entries)
            DebugLogger.log(TAG, "insertAll 完成")
            triggerAutoSync()
        }
    }

    suspend fun clearAll() {
        DebugLogger.log(TAG, "clearAll() 被调用")
        withContext(Dispatchers.IO) {
            // Removes every row. A later initDefaultEntries call would find the table empty and
            // seed the defaults again.
            quickEntryDao.deleteAll()
            DebugLogger.log(TAG, "clearAll 完成")
            triggerAutoSync()
        }
    }

    suspend fun insert(entry: QuickEntryEntity) {
        DebugLogger.log(TAG, "insert() 被调用: position=${entry.position}, name=${entry.name}")
        withContext(Dispatchers.IO) {
            quickEntryDao.insert(entry)
            DebugLogger.log(TAG, "insert 完成")
            triggerAutoSync()
        }
    }

    suspend fun updateEntry(entry: QuickEntryEntity) {
        DebugLogger.log(TAG, "========== updateEntry 被调用 ==========")
        DebugLogger.log(TAG, "entry: position=${entry.position}, name=${entry.name}, pendingTags=${entry.pendingTags}")
        
        // The full-table reads before and after the write exist only to log the contents. They
        // cost two extra queries on every update.
        withContext(Dispatchers.IO) {
            // 先查询更新前的数据
            val beforeUpdate = quickEntryDao.getAllEntriesSuspend()
            DebugLogger.log(TAG, "更新前数据库内容:")
            beforeUpdate.forEach { e ->
                DebugLogger.log(TAG, "  position=${e.position}, name=${e.name}, pendingTags=${e.pendingTags}")
            }
            
            // Uses the same DAO insert as insert(). Whether an existing row is replaced depends on
            // that DAO method.
            quickEntryDao.insert(entry)
            
            // 更新后再次查询，确认写入成功
            val afterUpdate = quickEntryDao.getAllEntriesSuspend()
            DebugLogger.log(TAG, "更新后数据库内容:")
            afterUpdate.forEach { e ->
                DebugLogger.log(TAG, "  position=${e.position}, name=${e.name}, pendingTags=${e.pendingTags}")
            }
            
            DebugLogger.log(TAG, "updateEntry 完成")
            triggerAutoSync()
        }
    }

    suspend fun initDefaultEntries() {
        DebugLogger.log(TAG, "initDefaultEntries() 被调用")
        withContext(Dispatchers.IO) {
            val existingEntries = quickEntryDao.getAllEntriesSuspend()
            DebugLogger.log(TAG, "现有数据数量: ${existingEntries.size}")
            // Seeding happens only when the count is zero. Even a single existing row skips all
            // eight defaults.
            if (existingEntries.isEmpty()) {
                quickEntryDao.insertAll(DEFAULT_ENTRIES)
                DebugLogger.log(TAG, "已插入 ${DEFAULT_ENTRIES.size} 个默认入口")
                // Sync is triggered only when defaults were actually inserted. The skip branch
                // writes nothing.
                triggerAutoSync()
            } else {
                DebugLogger.log(TAG, "已有数据，跳过初始化")
            }
        }
    }
}
