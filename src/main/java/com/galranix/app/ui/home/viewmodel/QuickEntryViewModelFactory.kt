/*
 * Builds QuickEntryViewModel for a ViewModelProvider, giving it a new repository and the shared
 * syncManager. Any other requested class throws.
 */
package com.galranix.app.ui.home.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galranix.app.data.repository.QuickEntryRepository
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.utils.DebugLogger

class QuickEntryViewModelFactory(
    private val context: Context,
    private val syncManager: SyncManager
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(QuickEntryViewModel::class.java)) {
            // The view model later passes the repository's context to auto sync, so the
            // application context is used.
            val repository = QuickEntryRepository(context.applicationContext)
            DebugLogger.log("QuickEntryViewModelFactory", "创建 QuickEntryViewModel")
            // The cast is sound because the isAssignableFrom check above passed.
            @Suppress("UNCHECKED_CAST")
            return QuickEntryViewModel(repository, syncManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
