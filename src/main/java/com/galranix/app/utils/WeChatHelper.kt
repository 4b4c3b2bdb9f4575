/*
 * Runs the WeChat Open SDK side of login. A lazily built IWXAPI, registered with the app id on
 * first use, backs both the install check and the sending of an auth request. The reply to that
 * request is not returned here; WeChat delivers it to WXEntryActivity.
 */
package com.galranix.app.utils

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WeChatHelper(private val context: Context) {
    
    /**
     * This is built on the first call to either method, so registerApp runs once per helper
     * instance. The true argument turns on the SDK's signature check.
     */
    private val wxApi: IWXAPI by lazy {
        Log.d(TAG, "初始化微信 SDK，APP_ID: $APP_ID")
        WXAPIFactory.createWXAPI(context, APP_ID, true).apply {
            val result = registerApp(APP_ID)
            Log.d(TAG, "registerApp 结果: $result")
        }
    }
    
    companion object {
        private const val TAG = "WeChatHelper"
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
    }

    fun isWeChatInstalled(): Boolean {
        val installed = wxApi.isWXAppInstalled
        Log.d(TAG, "isWeChatInstalled: $installed")
        return installed
    }

    fun sendLoginRequest(): Boolean {
        Log.d(TAG, "sendLoginRequest 开始")
        
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The millisecond timestamp makes each request's state distinct, for example
            // galranix_login_1700000000000.
            state = "galranix_login_${System.currentTimeMillis()}"
        }

        Log.d(TAG, "scope: ${req.scope}, state: ${req.state}")
        val result = wxApi.sendReq(req)
        Log.d(TAG, "sendLoginRequest result: $result")
        return result
    }
}
