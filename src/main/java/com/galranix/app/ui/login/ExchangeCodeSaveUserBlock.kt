package com.galranix.app.ui.login

import android.content.Intent
import android.widget.Toast
import com.galranix.app.ui.home.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun exchangeCodeSaveUserBlock(success: Boolean, openId: String?, activity: LoginActivity,
                                     unionId: String?, nickname: String?, avatarUrl: String?,
                                     jsonResponse: JSONObject) {
    withContext(Dispatchers.Main) {
        // Success also needs a non-empty unionId; otherwise the response's errmsg, or a default
        // text, is shown and login can be retried.
        if (success && unionId!!.isNotEmpty()) {
            // 如果隐私协议未接受，自动接受
            if (!activity.userPreferences.isPrivacyAccepted()) {
                // Logging in counts as accepting the privacy terms, recorded before the user is
                // saved.
                activity.userPreferences.acceptPrivacy()
            }

            activity.userRepository.saveUser(openId!!, unionId!!, nickname!!, avatarUrl!!, "", "", 0L)
            activity.startActivity(Intent(activity, HomeActivity::class.java))
            activity.finish()
        } else {
            val errorMsg = jsonResponse.optString("errmsg", "获取用户信息失败")
            Toast.makeText(activity, "登录失败: $errorMsg", Toast.LENGTH_SHORT).show()
            activity.isLoggingIn = false
            activity.showLoginScreen(false)
        }
    }
}
