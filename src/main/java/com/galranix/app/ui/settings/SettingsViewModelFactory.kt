/*
 * Creates SettingsViewModel for a ViewModelProvider, passing in the application and TagRepository
 * it holds; a request for any other class throws.
 */
package com.galranix.app.ui.settings

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galranix.app.data.repository.TagRepository

class SettingsViewModelFactory(
    private val application: Application,
    private val tagRepository: TagRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel, since the new instance is
        // one.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(application, tagRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
