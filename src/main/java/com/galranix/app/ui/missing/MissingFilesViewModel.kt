/*
 * Loads the pending missing-file records from MissingFileRepository into a list and a count that a
 * screen can observe. Loading starts once when the ViewModel is created and runs again after each
 * delete, so both flows are refilled from the same fetch.
 */
package com.galranix.app.ui.missing

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galranix.app.data.entity.MissingFileEntity
import com.galranix.app.data.repository.MissingFileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 缺失文件页面的 ViewModel
 */
class MissingFilesViewModel(application: Application) : AndroidViewModel(application) {
    
    private val missingFileRepository = MissingFileRepository(application)
    
    // 缺失文件列表
    private val _missingFiles = MutableStateFlow<List<MissingFileEntity>>(emptyList())
    val missingFiles: StateFlow<List<MissingFileEntity>> = _missingFiles.asStateFlow()
    
    // 待导入数量
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()
    
    init {
        loadMissingFiles()
    }
    
    /**
     * 加载缺失文件列表
     */
    fun loadMissingFiles() {
        viewModelScope.launch {
            val files = missingFileRepository.getAllPendingSuspend()
            _missingFiles.value = files
            // The count is taken from the fetched list rather than queried separately, so it
            // cannot disagree with missingFiles.
            _pendingCount.value = files.size
        }
    }
    
    /**
     * 删除缺失文件记录
     */
    fun deleteMissingFile(hash: String) {
        viewModelScope.launch {
            missingFileRepository.deleteByHash(hash)
            // Calling this after deleteByHash returns, in the same coroutine, keeps the refetch
            // from starting before the delete; the reload itself launches a separate coroutine.
            loadMissingFiles()
        }
    }
}
