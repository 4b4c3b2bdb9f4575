/*
 * Keeps the home screen's list of quick entries in sync with the database and writes user edits
 * back. At construction two coroutines start in viewModelScope: a one-shot load that seeds default
 * entries when the table is empty, and a collector that copies every database emission into
 * entries. Both write the same state, so the list the UI sees ends up tracking the database.
 * updateEntry only writes to the repository and then starts an auto sync; the refreshed list
 * reaches the UI through the collector.
 */
package com.galranix.app.ui.home.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.data.repository.QuickEntryRepository
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.utils.AutoSyncManager
import com.galranix.app.utils.DebugLogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class QuickEntryViewModel(
    private val repository: QuickEntryRepository,
    private val syncManager: SyncManager
) : ViewModel() {

    companion object {
        private const val TAG = "QuickEntryViewModel"
    }

    /**
     * Backing state for entries, written by both loadEntries and the Flow collector in init.
     */
    private val _entries = MutableStateFlow<List<QuickEntryEntity>>(emptyList())
    val entries: StateFlow<List<QuickEntryEntity>> = _entries.asStateFlow()

    /**
     * Starts true so the UI shows loading until the first load finishes, even before the launched
     * coroutine runs.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        DebugLogger.log(TAG, "========== ViewModel 初始化 ==========")
        // Both launches are queued without waiting on each other, so which one writes _entries
        // first is not fixed; the collector keeps later changes coming.
        loadEntries()
        // 监听数据库变化，自动更新 _entries
        viewModelScope.launch {
            // collect suspends for the life of viewModelScope and ends only when the ViewModel is
            // cleared.
            repository.getAllEntries().collect { entries ->
                DebugLogger.log(TAG, "Flow 收到数据库变化，数量: ${entries.size}")
                entries.forEach { entry ->
                    DebugLogger.log(TAG, "  entry: position=${entry.position}, name=${entry.name}, pendingTags=${entry.pendingTags}")
                }
                _entries.value = entries
            }
        }
    }

    /**
     * On a fresh database it reads zero rows, inserts the defaults, then reads again, so _entries
     * gets the seeded rows rather than the empty list.
     */
    private fun loadEntries() {
        viewModelScope.launch {
            try {
                DebugLogger.log(TAG, "loadEntries 开始")
                _isLoading.value = true
                val existingEntries = repository.getAllEntriesSuspend()
                DebugLogger.log(TAG, "loadEntries: 现有数据数量=${existingEntries.size}")

                if (existingEntries.isEmpty()) {
                    DebugLogger.log(TAG, "loadEntries: 无数据，初始化默认数据")
                    repository.initDefaultEntries()
                    val newEntries = repository.getAllEntriesSuspend()
                    DebugLogger.log(TAG, "loadEntries: 初始化后数量=${newEntries.size}")
                    newEntries.forEach { entry ->
                        DebugLogger.log(TAG, "  新: position=${entry.position}, name=${entry.name}, pendingTags=${entry.pendingTags}")
                    }
                    _entries.value = newEntries
                } else {
                    existingEntries.forEach { entry ->
                        DebugLogger.log(TAG, "  现有: position=${entry.position}, name=${entry.name}, pendingTags=${entry.pendingTags}")
                    }
                    _entries.value = existingEntries
                }
            } catch (e: Exception) {
                DebugLogger.log(TAG, "loadEntries 异常: ${e.message}")
                e.printStackTrace()
            } finally {
                _isLoading.value = false
                DebugLogger.log(TAG, "loadEntries 结束，_entries.value.size=${_entries.value.size}")
            }
        }
    }

    fun updateEntry(entry: QuickEntryEntity) {
        DebugLogger.log(TAG, "========== updateEntry 被调用 ==========")
        DebugLogger.log(TAG, "entry: position=${entry.position}, name=${entry.name}, pendingTags=${entry.pendingTags}, color=${entry.color}")
        viewModelScope.launch {
            try {
                // _entries is not set here; the new row arrives through the collector started in
                // init.
                repository.updateEntry(entry)
                DebugLogger.log(TAG, "updateEntry: 数据库更新成功")
                // Reached only after a successful write, so a failed update triggers no sync.
                triggerAutoSync()
            } catch (e: Exception) {
                DebugLogger.log(TAG, "updateEntry 异常: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    private fun triggerAutoSync() {
        AutoSyncManager.triggerSync(repository.context, syncManager)
    }
}
