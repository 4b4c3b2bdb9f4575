/*
 * Receives WeChat's replies. onCreate and onNewIntent both pass the launching intent to the
 * IWXAPI, which calls back onReq or onResp. For an auth reply, success with a code relaunches
 * LoginActivity with the code in the wechat_code extra. Any failure shows a toast for its error
 * code and relaunches LoginActivity without the extra. Every onResp path ends with finish(), so
 * the activity does not stay on screen after handling a reply.
 */
package com.galranix.app.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.galranix.app.ui.login.LoginActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调Activity
 */
class WXEntryActivity : ComponentActivity(), IWXAPIEventHandler {
    
    /**
     * This is assigned in onCreate. onNewIntent depends on that, which holds because onNewIntent
     * only reaches an instance that already exists.
     */
    private lateinit var api: IWXAPI
    
    companion object {
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
        private const val TAG = "WXEntryActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.e(TAG, "========== WXEntryActivity onCreate ==========")
        
        // Signature checking is off here (false), unlike the true used in WeChatHelper.
        api = WXAPIFactory.createWXAPI(this, APP_ID, false)
        api.handleIntent(intent, this)
        
        Log.e(TAG, "微信API初始化完成")
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "onNewIntent")
        // This replaces the stored intent, so later getIntent calls see the new reply rather than
        // the one that created the activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }
    
    override fun onReq(req: BaseReq) {
        Log.e(TAG, "onReq: type=${req.type}")
    }
    
    override fun onResp(resp: BaseResp) {
        Log.e(TAG, "========== onResp ==========")
        Log.e(TAG, "type: ${resp.type}")
        Log.e(TAG, "errCode: ${resp.errCode}")
        Log.e(TAG, "errStr: ${resp.errStr}")
        
        // SendAuth 授权响应
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast is covered by the COMMAND_SENDAUTH type check above it.
            val authResp = resp as SendAuth.Resp
            val code = authResp.code
            
            Log.e(TAG, "========== 微信授权返回 ==========")
            Log.e(TAG, "授权码 code: ***")
            // The code itself is masked in the logs. Only its length is printed, and that length
            // is 0 when the code is null.
            Log.e(TAG, "code 长度: ${code?.length ?: 0}")
            Log.e(TAG, "state: ${authResp.state}")
            Log.e(TAG, "========== 注意 ==========")
            Log.e(TAG, "unionId 无法直接从微信回调获取！")
            Log.e(TAG, "需要用 code 到后端换取，后端调用微信接口返回的 JSON 中包含 unionId")
            Log.e(TAG, "请查看 LoginActivity 中云函数返回的日志")
            
            // Both conditions are needed. An ERR_OK reply with a null code takes the failure
            // branch and reaches the generic toast, which shows the ERR_OK value.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && code != null) {
                Log.e(TAG, "✅ 授权成功")
                
                val intent = Intent(this, LoginActivity::class.java).apply {
                    putExtra("wechat_code", code)
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing LoginActivity below
                    // this one. The code then arrives through that activity's onNewIntent instead
                    // of a new instance.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(intent)
                finish()
            } else {
                Log.e(TAG, "❌ 授权失败，错误码: ${resp.errCode}")
                
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        Toast.makeText(this, "取消登录", Toast.LENGTH_SHORT).show()
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        Toast.makeText(this, "授权被拒绝", Toast.LENGTH_SHORT).show()
                    }
                    BaseResp.ErrCode.ERR_BAN -> {
                        Toast.makeText(this, "签名错误，请检查微信开放平台配置", Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Toast.makeText(this, "登录失败: ${resp.errCode}", Toast.LENGTH_SHORT).show()
                    }
                }
                // Back to the waiting LoginActivity without a code, so it leaves its spinner.
                startActivity(Intent(this, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                })
                finish()
            }
        } else {
            Log.e(TAG, "其他类型响应: ${resp.type}")
            // Replies that are not auth replies are only logged, and then the activity closes.
            finish()
        }
    }
}
