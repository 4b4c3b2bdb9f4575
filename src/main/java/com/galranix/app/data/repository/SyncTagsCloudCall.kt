/*
 * Posts a tag sync request to a cloud function and returns its CloudSyncResponse, running on the
 * IO dispatcher. It reads and decodes the body of a 200 reply. A non-200 code or an exception
 * while writing, reading or decoding becomes a response with success false and an errMsg.
 */
package com.galranix.app.data.repository

import com.galranix.app.data.model.CloudSyncRequest
import com.galranix.app.data.model.CloudSyncResponse
import com.galranix.app.utils.CloudConfig
import com.galranix.app.utils.DebugLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal suspend fun SyncManager.runSyncTagsCloudCall(request: CloudSyncRequest): CloudSyncResponse = withContext(Dispatchers.IO) {
    DebugLogger.log("SyncManager", "========== 调用云函数 syncTags ==========")
    DebugLogger.log("SyncManager", "请求参数: unionId=${request.unionId}, deviceId=${request.deviceId}")
    
    val url = CloudConfig.url("https://cloud-functions.example/syncTags")
    DebugLogger.log("SyncManager", "云函数URL: $url")
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.setRequestProperty("Content-Type", "application/json")
    connection.doOutput = true
    connection.connectTimeout = 10000
    connection.readTimeout = 10000

    // Encoding happens before the try, so a serialization error reaches the caller instead of
    // becoming a failed response.
    val requestBody = json.encodeToString(request)
    DebugLogger.log("SyncManager", "请求体长度: ${requestBody.length}")

    try {
        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(requestBody)
            writer.flush()
        }

        val responseCode = connection.responseCode
        DebugLogger.log("SyncManager", "响应码: $responseCode")
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                reader.readLines().joinToString("")
            }
            // Logs at most the first 500 characters of the reply.
            DebugLogger.log("SyncManager", "响应内容: ${response.take(500)}")
            json.decodeFromString<CloudSyncResponse>(response)
        } else {
            // For example, a 500 reply gives success false with 500 in errMsg.
            CloudSyncResponse(success = false, errMsg = "HTTP错误: $responseCode")
        }
    } catch (e: Exception) {
        DebugLogger.log("SyncManager", "调用云函数异常: ${e.message}")
        // A fixed message replaces a missing exception message.
        CloudSyncResponse(success = false, errMsg = e.message ?: "网络请求失败")
    } finally {
        // Disconnects on every path out of the try, success or failure.
        connection.disconnect()
    }
}
