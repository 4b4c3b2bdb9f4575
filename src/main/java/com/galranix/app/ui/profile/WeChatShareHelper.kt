/*
 * Sends a webpage link with a JPEG thumbnail to WeChat through the WeChat Open SDK. Both public
 * methods pass a scene constant to one private method, which checks for WeChat, wraps the URL in a
 * WXWebpageObject inside a WXMediaMessage, and sends a SendMessageToWX.Req. The SDK handle is
 * created on the first share and reused after that. The caller's thumbnail bitmap is recycled
 * during every share that gets past the install check.
 */
package com.galranix.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

class WeChatShareHelper(private val context: Context) {

    private val APP_ID = "YOUR_WECHAT_APP_ID"

    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(context, APP_ID, true)
    }

    // 分享给朋友（聊天会话）
    fun shareToFriend(
        title: String,
        description: String,
        webUrl: String,
        thumbBitmap: Bitmap
    ): Boolean {
        return checkWeChatInstalledAndShare(title, description, webUrl, thumbBitmap, SendMessageToWX.Req.WXSceneSession)
    }

    // 分享到朋友圈
    fun shareToTimeline(
        title: String,
        description: String,
        webUrl: String,
        thumbBitmap: Bitmap
    ): Boolean {
        return checkWeChatInstalledAndShare(title, description, webUrl, thumbBitmap, SendMessageToWX.Req.WXSceneTimeline)
    }

    private fun checkWeChatInstalledAndShare(
        title: String,
        description: String,
        webUrl: String,
        thumbBitmap: Bitmap,
        scene: Int
    ): Boolean {
        // Without WeChat installed, only a toast is shown, nothing is sent and false is returned;
        // otherwise the result is whether the request reached WeChat.
        if (!wxApi.isWXAppInstalled) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show()
            return false
        }
        val webpage = WXWebpageObject().apply { webpageUrl = webUrl }
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = description
            // Passing true means the caller's bitmap is recycled once encoded, so drawing it again
            // afterwards fails.
            thumbData = bmpToByteArray(thumbBitmap, true)
        }
        val req = SendMessageToWX.Req().apply {
            // The ID is "webpage" followed by the current milliseconds, so two requests in the
            // same millisecond share an ID.
            transaction = buildTransaction("webpage")
            message = msg
            this.scene = scene
        }
        return wxApi.sendReq(req)
    }

    private fun buildTransaction(type: String): String {
        return type + System.currentTimeMillis()
    }

    // Re-encodes at lower JPEG quality until the thumbnail fits in 32 KB or quality reaches 20
    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        var quality = 80
        var stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        var bytes = stream.toByteArray()
        // Quality steps down by 10 from 80 to 20, so there are at most seven encodes. For example,
        // 50,000 bytes at 80 triggers a retry at 70. The loop stops at 20 even if the result is
        // still over 32768 bytes.
        while (bytes.size > 32768 && quality > 20) {
            stream = ByteArrayOutputStream()
            quality -= 10
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            bytes = stream.toByteArray()
        }
        // Recycling comes only after the last encode, because every pass reads the same bitmap.
        if (needRecycle) bmp.recycle()
        return bytes
    }
}
