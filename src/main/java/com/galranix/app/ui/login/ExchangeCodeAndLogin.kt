package com.galranix.app.ui.login

import android.content.Intent
import android.widget.Toast
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.utils.CloudConfig
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 用微信授权 code 向云函数换取用户信息（在 IO 线程调用）。
 * 成功：保存用户并进入首页；失败：提示后回到登录页。
 */
internal suspend fun exchangeCodeAndLogin(code: String, activity: LoginActivity) {
    try {
        val connection = CloudConfig.url(LoginActivity.CLOUD_FUNCTION_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }

        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            withContext(Dispatchers.Main) {
                // Shows the HTTP status and returns to the idle screen so the user can try again.
                Toast.makeText(activity, "网络错误: $responseCode", Toast.LENGTH_SHORT).show()
                activity.isLoggingIn = false
                activity.showLoginScreen(false)
            }
            return
        }

        val jsonResponse = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        connection.disconnect()
        // Missing fields read as empty strings.
        val success = jsonResponse.optBoolean("success", false)
        val openId = jsonResponse.optString("openId")
        val unionId = jsonResponse.optString("unionId")
        val nickname = jsonResponse.optString("nickname")
        val avatarUrl = jsonResponse.optString("avatarUrl")

        withContext(Dispatchers.Main) {
            // Success also needs a non-empty unionId; otherwise the response's errmsg, or a default
            // text, is shown and login can be retried.
            if (success && unionId.isNotEmpty()) {
                // 如果隐私协议未接受，自动接受
                if (!activity.userPreferences.isPrivacyAccepted()) {
                    // Logging in counts as accepting the privacy terms, recorded before the user is
                    // saved.
                    activity.userPreferences.acceptPrivacy()
                }

                activity.userRepository.saveUser(openId, unionId, nickname, avatarUrl, "", "", 0L)
                // CLEAR_TOP replaces a HomeActivity already below the login screen (login from the
                // profile or after logout) with a fresh one, instead of stacking a second home.
                activity.startActivity(
                    Intent(activity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                activity.finish()
            } else {
                val errorMsg = jsonResponse.optString("errmsg", "获取用户信息失败")
                Toast.makeText(activity, "登录失败: $errorMsg", Toast.LENGTH_SHORT).show()
                activity.isLoggingIn = false
                activity.showLoginScreen(false)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Any exception from the exchange ends here; clearing the flag allows a new attempt.
            Toast.makeText(activity, "错误: ${e.message}", Toast.LENGTH_SHORT).show()
            activity.isLoggingIn = false
            activity.showLoginScreen(false)
        }
    }
}
