/*
 * Builds a TagPhotosViewModel for a given tag id, handing it the application context instead of
 * the caller's context. Requests for any other class throw IllegalArgumentException.
 */
package com.galranix.app.ui.tags

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TagPhotosViewModelFactory(
    private val context: Context,
    private val tagId: Long
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TagPhotosViewModel::class.java)) {
            return TagPhotosViewModel(context.applicationContext, tagId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
