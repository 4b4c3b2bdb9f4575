/*
 * Runs a WeChat OAuth login. On first start, or when a new intent arrives, it reads a
 * "wechat_code" extra and passes a non-empty code to exchangeCodeAndLogin on an IO coroutine;
 * otherwise it shows the Compose login screen. Tapping login sends a SendAuth request, and
 * isLoggingIn blocks repeat requests until sending fails or an intent comes back without a code.
 */
package com.galranix.app.ui.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.utils.UserPreferences
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : ComponentActivity() {

    private lateinit var wxApi: IWXAPI
    internal lateinit var userRepository: UserRepository
    internal lateinit var userPreferences: UserPreferences
    /**
     * Set to true just before the auth request is sent; it is reset when sendReq fails or a
     * code-less intent arrives.
     */
    internal var isLoggingIn = false

    companion object {
        private const val TAG = "LoginActivity"
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
        internal const val CLOUD_FUNCTION_URL = "https://cloud-function.example/getOpenId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both lateinit fields are filled before any path below can read them, including the
        // early-return code path.
        userRepository = UserRepository(this)
        userPreferences = UserPreferences(this)

        // ==================== 微信诊断日志开始 ====================
        diagnoseWeChat()
        // ==================== 微信诊断日志结束 ====================

        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        // Registration comes before the isWXAppInstalled and sendReq calls in onWeChatLogin.
        wxApi.registerApp(APP_ID)

        // 检查是否有微信回调
        intent?.getStringExtra("wechat_code")?.let { code ->
            if (code.isNotEmpty()) {
                // Removing the extra keeps the same code from being exchanged again if this intent
                // is read once more.
                intent?.removeExtra("wechat_code")
                exchangeCodeForUserInfo(code)
                // This returns before showLoginScreen, so no login content is set while the
                // exchange runs.
                return
            }
        }

        showLoginScreen(false)
    }


    // ==================== 微信诊断方法开始 ====================
    private fun diagnoseWeChat() {
        // 检查微信是否安装
        try {
            // If the package is absent, this throws NameNotFoundException, which the catch below
            // logs.
            val packageInfo = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES)
            Log.d("Diagnose", "微信包名存在，版本: ${packageInfo.versionName}")

            // 获取微信签名 MD5
            val signatures = packageInfo.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                val signatureBytes = signatures[0].toByteArray()
                val md = MessageDigest.getInstance("MD5")
                val digest = md.digest(signatureBytes)
                // Each byte becomes two uppercase hex digits, for example 0x0A becomes "0A", so
                // the 16-byte digest gives 32 characters.
                val md5 = digest.joinToString("") { "%02X".format(it) }
                Log.d("Diagnose", "微信签名 MD5: $md5")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("Diagnose", "微信未安装: ${e.message}")
        }
    }
    // ==================== 微信诊断方法结束 ====================

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then see this intent instead of the one that started the activity.
        setIntent(intent)

        // The run branch is taken only when the extra is null; an empty string reaches neither
        // branch and leaves isLoggingIn unchanged.
        intent.getStringExtra("wechat_code")?.let { code ->
            if (code.isNotEmpty()) {
                intent.removeExtra("wechat_code")
                exchangeCodeForUserInfo(code)
            }
        } ?: run {
            // WXEntryActivity comes back without a code when the user cancelled or denied the
            // authorisation: the login screen becomes usable again.
            isLoggingIn = false
            showLoginScreen(false)
        }
    }

    internal fun showLoginScreen(isLoading: Boolean) {
        // Each call replaces the whole composition, and isLoading selects the loading state.
        setContent {
            MaterialTheme {
                LoginScreenContent(
                    onWeChatLogin = { onWeChatLogin() },
                    isLoading = isLoading
                )
            }
        }
    }

    internal fun onWeChatLogin() {
        if (isLoggingIn) return

        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show()
            return
        }

        isLoggingIn = true
        showLoginScreen(true)

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The current time makes the state string different for each attempt.
        req.state = "galranix_login_${System.currentTimeMillis()}"

        // If this returns false, the request was not handed off, so the screen is unlocked again.
        val sent = wxApi.sendReq(req)
        if (!sent) {
            isLoggingIn = false
            showLoginScreen(false)
            Toast.makeText(this, "拉起微信失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }

    private fun exchangeCodeForUserInfo(code: String) {
        // lifecycleScope cancels the exchange if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            exchangeCodeAndLogin(code, this@LoginActivity)
        }
    }

    internal fun skipLoginForTest() {
        lifecycleScope.launch {
            // Stores a fake user with timestamp ids, empty tokens and expiresIn 0.
            userRepository.saveUser(
                openId = "test_openid_${System.currentTimeMillis()}",
                unionId = "test_unionid_${System.currentTimeMillis()}",
                nickname = "测试用户",
                avatarUrl = "",
                accessToken = "",
                refreshToken = "",
                expiresIn = 0L
            )
            startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
            // Finishing removes the login screen from the back stack.
            finish()
        }
    }
}
