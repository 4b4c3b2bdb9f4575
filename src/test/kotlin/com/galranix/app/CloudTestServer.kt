/*
 * Wraps each test in a server lifecycle. before starts CloudFunctionsServer and publishes its
 * baseUrl in galranix.cloud.base, and after stops it and clears the property, so later tests fall
 * back to the built-in addresses. holdTags posts straight to the server, not through the app.
 */
package com.galranix.app

import com.galranix.app.data.model.CloudSyncRequest
import com.galranix.app.data.model.CloudTagRecord
import com.galranix.stub.CloudFunctionsServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import org.junit.rules.ExternalResource

/** Starts the cloud-functions stand-in for one test and points every cloud URL of the app at it. */
class CloudServerRule : ExternalResource() {
    lateinit var server: CloudFunctionsServer

    override fun before() {
        server = CloudFunctionsServer().start()
        System.setProperty("galranix.cloud.base", server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty("galranix.cloud.base")
    }

    /** Another phone of the same user backs up these tags, as its SyncManager would. */
    fun holdTags(unionId: String, deviceId: String, vararg names: String) {
        // Ids are list indexes as strings, so the names a and b get ids "0" and "1".
        val tags = names.mapIndexed { i, name -> CloudTagRecord("$i", name, "#FF9F43", false) }
        val body = Json.encodeToString(CloudSyncRequest.serializer(), CloudSyncRequest(unionId, deviceId, 0L, tags = tags))
        (URL("${server.baseUrl}/syncTags").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            // Any other status fails the test with IllegalStateException.
            check(responseCode == 200)
        }
    }
}
