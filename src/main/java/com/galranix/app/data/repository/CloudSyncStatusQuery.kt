/*
 * Asks a cloud function for a user's sync status and decodes the reply, running the blocking HTTP
 * work on the IO dispatcher. It posts a JSON body that holds only the unionId. It reads the whole
 * body of an HTTP 200 reply and decodes it with the manager's json instance. A non-200 code and
 * any exception both yield null.
 */
package com.galranix.app.data.repository

import com.galranix.app.data.model.CloudSyncStatusResponse
import com.galranix.app.utils.CloudConfig
import com.galranix.app.utils.DebugLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun SyncManager.runCloudSyncStatusQuery(unionId: String): CloudSyncStatusResponse? = withContext(Dispatchers.IO) {
    DebugLogger.log("SyncManager", "========== 调用云函数 getUserSyncStatus ==========")
    DebugLogger.log("SyncManager", "unionId: $unionId")

    return@withContext try {
        val url = CloudConfig.url("https://cloud-functions.example/getUserSyncStatus")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.doOutput = true
        // Both timeouts are 10000 ms, so a stalled server ends in the catch branch and returns
        // null.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        // Built through the JSON encoder so the id is escaped properly
        val requestBody = JsonObject(mapOf("unionId" to JsonPrimitive(unionId))).toString()

        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(requestBody)
            writer.flush()
        }

        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val response = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                reader.readLines().joinToString("")
            }
            json.decodeFromString<CloudSyncStatusResponse>(response)
        } else {
            null
        }
    } catch (e: Exception) {
        // Connection errors, timeouts and decode errors are handled the same way: only the message
        // is logged, and null is returned.
        DebugLogger.log("SyncManager", "获取云端状态异常: ${e.message}")
        null
    }
}
