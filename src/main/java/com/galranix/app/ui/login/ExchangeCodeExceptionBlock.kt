package com.galranix.app.ui.login

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exchangeCodeExceptionBlock(activity: LoginActivity, e: Exception) {
    withContext(Dispatchers.Main) {
        // Any exception from the exchange ends here; clearing the flag allows a new attempt.
        Toast.makeText(activity, "错误: ${e.message}", Toast.LENGTH_SHORT).show()
        activity.isLoggingIn = false
        activity.showLoginScreen(false)
    }
}
