/*
 * Lets the lifecycle provider build OtgScreenViewModel with an activity and an entry label, which
 * it cannot pass by itself.
 */
package com.galranix.app.ui.otg

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class OtgScreenViewModelFactory(
    private val activity: AppCompatActivity,
    private val entryName: String = "导入"
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws, so this factory serves only this one ViewModel.
        if (modelClass.isAssignableFrom(OtgScreenViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return OtgScreenViewModel(activity, entryName) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
