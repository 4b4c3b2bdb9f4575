/*
 * Tracks a multi-select mode flag and a set of selected string ids, both exposed as read-only
 * StateFlows. activate, selectAll and deactivate set the mode directly, and toggle ends it when
 * the set empties.
 */
package com.galranix.app.ui.common.state

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 多选状态管理
 */
class SelectionState<T : Any>(
    private val getId: (T) -> String
) {
    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()
    
    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()
    
    /**
     * Reads the current snapshot of the set, so it is not observable like selectedIds.
     */
    val selectedCount: Int get() = _selectedIds.value.size
    
    fun isEmpty(): Boolean = _selectedIds.value.isEmpty()
    
    /**
     * 激活并选中指定项
     */
    fun activate(initialId: String? = null) {
        Log.d("SelectionState", "activate called, initialId=$initialId")
        _isActive.value = true
        _selectedIds.value = if (initialId != null) {
            setOf(initialId)
        } else {
            emptySet()
        }
        Log.d("SelectionState", "after activate: isActive=${_isActive.value}, selectedIds=${_selectedIds.value}")
    }
    
    /**
     * 取消激活
     */
    fun deactivate() {
        _isActive.value = false
        _selectedIds.value = emptySet()
    }
    
    /**
     * 切换选中状态
     */
    fun toggle(id: String) {
        // Toggling the last id off ends selection mode, e.g. {a} toggled with a gives {} and
        // isActive false; toggling never turns the mode on.
        _selectedIds.value = if (id in _selectedIds.value) {
            _selectedIds.value - id
        } else {
            _selectedIds.value + id
        }
        // 如果没有任何选中项，退出激活状态
        if (_selectedIds.value.isEmpty()) {
            _isActive.value = false
        }
    }
    
    /**
     * 检查是否被选中
     */
    fun isSelected(id: String): Boolean = id in _selectedIds.value
    
    /**
     * 全选
     */
    fun selectAll(ids: List<String>) {
        // Replaces the whole set; an empty list clears it but leaves isActive unchanged.
        _selectedIds.value = ids.toSet()
        if (ids.isNotEmpty()) {
            _isActive.value = true
        }
    }
    
    /**
     * 清空选中
     */
    fun clear() {
        // Unlike deactivate, this keeps isActive as it is, so the mode can remain on with nothing
        // selected.
        _selectedIds.value = emptySet()
    }
}
