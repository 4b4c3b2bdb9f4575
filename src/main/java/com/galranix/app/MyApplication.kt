/*
 * Runs app-wide startup when the process's Application is created. It constructs a SyncManager,
 * creates and registers the WeChat API client, starts asynchronous prepopulation of preset data,
 * and then initializes DebugLogger with the build's debug flag. The WeChat client is kept in the
 * companion object so other code can reach it statically once onCreate has run.
 */
package com.galranix.app

import android.app.Application
import android.content.Context

import com.galranix.app.data.database.DatabasePrepopulate
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.utils.DebugLogger
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 应用程序入口
 *
 * 负责应用级别的初始化：
 * - 初始化微信SDK
 * - 预填充预置数据
 */
class MyApplication : Application() {

    companion object {
        /** 微信 AppID */
        private const val APP_ID = "YOUR_WECHAT_APP_ID"

        /** 静态访问微信API实例 */
        lateinit var wxApi: IWXAPI
            /**
             * Only this class can assign wxApi; reading it before initWeChat has run throws
             * UninitializedPropertyAccessException.
             */
            private set
    }

    override fun onCreate() {
        super.onCreate()

        // 启动同步
        SyncManager(this)

        // 初始化微信SDK
        initWeChat()

        // 异步预填充预置数据
        DatabasePrepopulate.initDataAsync(this)

        // 初始化调试日志
        DebugLogger.init(this, BuildConfig.DEBUG)
    }

    /**
     * 初始化微信SDK
     */
    private fun initWeChat() {
        // 创建微信API实例
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true)

        // 注册appId到微信
        val isRegistered = wxApi.registerApp(APP_ID)
        DebugLogger.log("MyApplication", "微信SDK初始化完成，注册结果: $isRegistered")
        DebugLogger.log("MyApplication", "微信是否安装: ${wxApi.isWXAppInstalled}")
    }
}
