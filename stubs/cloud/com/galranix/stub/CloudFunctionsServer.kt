/*
 * Stand-in for the app's cloud functions, which these machines lack: a plain HTTP server on this
 * machine. POST /getUserSyncStatus, /syncTags and /syncQuickEntries keep each user's tags and quick
 * entries (in memory, keyed by unionId) and answer with what is stored; POST /getOpenId stands in for
 * the WeChat sign-in exchange and answers the openId / unionId derived from the code it is given.
 * The app reaches it when the system property galranix.cloud.base points at baseUrl (the one
 * setting read by com.galranix.app.utils.CloudConfig). Tests start it in-process; for a run of the
 * app, main below keeps one listening on a fixed port.
 */
package com.galranix.stub

import com.galranix.app.data.model.CloudQuickEntryRecord
import com.galranix.app.data.model.CloudQuickEntryRequest
import com.galranix.app.data.model.CloudQuickEntryResponse
import com.galranix.app.data.model.CloudSyncRequest
import com.galranix.app.data.model.CloudSyncResponse
import com.galranix.app.data.model.CloudSyncStatusRequest
import com.galranix.app.data.model.CloudSyncStatusResponse
import com.galranix.app.data.model.CloudTagRecord
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class CloudFunctionsServer(port: Int = 0) {

    private class Account(
        var tags: List<CloudTagRecord>? = null,
        var entries: List<CloudQuickEntryRecord>? = null,
        var deviceId: String? = null,
        val firstSeen: Long = System.currentTimeMillis(),
        var lastUpdateTime: Long = 0
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val accounts = ConcurrentHashMap<String, Account>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/getUserSyncStatus") { body ->
            val request = json.decodeFromString<CloudSyncStatusRequest>(body)
            val account = accounts[request.unionId]
            json.encodeToString(
                CloudSyncStatusResponse(
                    success = true,
                    tagCount = account?.tags?.size ?: 0,
                    quickEntryCount = account?.entries?.size ?: 0,
                    isExistingUser = account != null,
                    userFirstLoginTime = account?.firstSeen,
                    lastUpdateTime = account?.lastUpdateTime ?: 0,
                    deviceId = account?.deviceId
                )
            )
        }
        route("/syncTags") { body ->
            val request = json.decodeFromString<CloudSyncRequest>(body)
            val now = System.currentTimeMillis()
            // a request with tags is a backup and replaces what is stored; one without is a restore,
            // which reads and leaves an unknown user unknown
            val account = request.tags?.let {
                accounts.getOrPut(request.unionId) { Account() }.apply {
                    tags = it
                    deviceId = request.deviceId
                    lastUpdateTime = now
                }
            } ?: accounts[request.unionId]
            val tags = account?.tags.orEmpty()
            json.encodeToString(
                CloudSyncResponse(
                    success = true,
                    cloudTags = tags,
                    tagCount = tags.size,
                    lastUpdateTime = account?.lastUpdateTime ?: 0,
                    syncTime = now
                )
            )
        }
        route("/syncQuickEntries") { body ->
            val request = json.decodeFromString<CloudQuickEntryRequest>(body)
            // entries given: a backup that replaces what is stored; none: a restore that reads
            val account = request.entries?.let {
                accounts.getOrPut(request.unionId) { Account() }.apply {
                    entries = it
                    lastUpdateTime = System.currentTimeMillis()
                }
            } ?: accounts[request.unionId]
            json.encodeToString(CloudQuickEntryResponse(success = true, entries = account?.entries.orEmpty()))
        }
        route("/getOpenId") { body ->
            val code = json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content.orEmpty()
            buildJsonObject {
                if (code.isEmpty()) {
                    put("success", false)
                    put("errmsg", "invalid code")
                } else {
                    put("success", true)
                    put("openId", "openid-$code")
                    put("unionId", "unionid-$code")
                    put("nickname", "微信用户")
                    put("avatarUrl", "")
                }
            }.toString()
        }
    }

    private fun route(path: String, handle: (String) -> String) {
        server.createContext(path) { exchange: HttpExchange ->
            val (status, reply) = try {
                if (exchange.requestMethod != "POST") 405 to "{\"success\":false,\"errMsg\":\"POST only\"}"
                else 200 to handle(exchange.requestBody.readBytes().decodeToString())
            } catch (e: Exception) {
                400 to "{\"success\":false,\"errMsg\":\"bad request\"}"
            }
            val bytes = reply.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): CloudFunctionsServer = apply { server.start() }

    fun stop() = server.stop(0)
}

/** For a run of the app: serves on the given port (default 8787) until the process is stopped. */
fun main(args: Array<String>) {
    val server = CloudFunctionsServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Cloud functions stand-in listening at ${server.baseUrl}")
}
