package com.galranix.app.ui.login

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exchangeCodeNetworkErrorBlock(activity: LoginActivity, responseCode: Int) {
    withContext(Dispatchers.Main) {
        // Shows the HTTP status and returns to the idle screen so the user can try again.
        Toast.makeText(activity, "网络错误: $responseCode", Toast.LENGTH_SHORT).show()
        activity.isLoggingIn = false
        activity.showLoginScreen(false)
    }
}
