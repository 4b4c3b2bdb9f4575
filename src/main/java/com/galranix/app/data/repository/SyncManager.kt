/*
 * Keeps a user's tags and quick entries in step between the local repositories and a set of cloud
 * functions reached by HTTP POST with JSON bodies. sync checks the login and the auto-sync
 * setting, then asks the cloud for the user's status. It picks a direction from the local and
 * cloud tag counts, the two device ids and a stored skip count. Each direction runs the tag step
 * before the quick-entry step and returns only the tag step's result. The tag steps write the last
 * sync time, the cloud stats, a reset skip count and a sync record through SyncRepository.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.data.entity.SyncConfigEntity
import com.galranix.app.data.entity.SyncRecordEntity
import com.galranix.app.data.entity.TagEntity
import com.galranix.app.data.entity.UserEntity
import com.galranix.app.data.model.CloudQuickEntryRecord
import com.galranix.app.data.model.CloudQuickEntryRequest
import com.galranix.app.data.model.CloudQuickEntryResponse
import com.galranix.app.data.model.CloudSyncRequest
import com.galranix.app.data.model.CloudSyncResponse
import com.galranix.app.data.model.CloudSyncStatusRequest
import com.galranix.app.data.model.CloudSyncStatusResponse
import com.galranix.app.data.model.CloudTagRecord
import com.galranix.app.utils.BackupReminderManager
import com.galranix.app.utils.CloudConfig
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.DeviceManager
import com.galranix.app.utils.StoragePathManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class SyncManager(
    private val context: Context
) {
    companion object {
        private const val TAG = "SyncManager"
        private const val CLOUD_FUNCTION_BASE_URL = "https://sync-cloud.example"
        private const val GET_SYNC_STATUS_PATH = "/getUserSyncStatus"
        private const val SYNC_TAGS_PATH = "/syncTags"
        /**
         * Serves both as the coroutine deadline wrapped around each cloud call and as the connect
         * and read timeouts of every HttpURLConnection, so each of those phases may take up to 10
         * seconds.
         */
        private const val SYNC_TIMEOUT_MS = 10000L
        /**
         * determineSyncDirection compares the stored skipConflictCount with this value. Skip
         * counts 0, 1 and 2 still give a Conflict for the user to settle, while 3 or more let sync
         * restore from the cloud on its own.
         */
        private const val MAX_SKIP_COUNT = 3
    }
    
    /**
     * Outcome returned by sync, resolveConflict and restoreFromCloud. Every Timeout built in this
     * class carries canRetry = true, and Conflict hands the caller the local tag count.
     */
    sealed class SyncResult {
        object Success : SyncResult()
        object NotLoggedIn : SyncResult()
        data class Timeout(val canRetry: Boolean) : SyncResult()
        object NoNetwork : SyncResult()
        data class Conflict(val localTagCount: Int) : SyncResult()
        object SyncDisabled : SyncResult()
        data class Failed(val message: String) : SyncResult()
    }
    
    /**
     * Decision made by determineSyncDirection: BACKUP pushes local data up, RESTORE pulls cloud
     * data down, and CONFLICT holds whether the restore may run without asking the user.
     */
    private sealed class SyncDirection {
        object BACKUP : SyncDirection()
        object RESTORE : SyncDirection()
        data class CONFLICT(val canAutoHandle: Boolean) : SyncDirection()
    }
    
    private val userRepository = UserRepository(context)
    private val fileRepository = FileRepository(context)
    /**
     * Obtained through getInstance, unlike the other repositories built here from the context, so
     * this instance is shared beyond this manager.
     */
    private val tagRepository = TagRepository.getInstance(context)
    private val syncRepository = SyncRepository(context)
    private val quickEntryRepository = QuickEntryRepository(context)
    /**
     * ignoreUnknownKeys lets cloud replies carry fields the response models lack without failing
     * the decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    private val storagePathManager = StoragePathManager(context)
    private val missingFileRepository = MissingFileRepository(context)
    
    init {
        // Runs after the property initializers above, so tagRepository already exists when this
        // manager hands itself to it.
        tagRepository.setSyncManager(this)
    }
    
    /**
     * Runs one full sync pass and returns the tag step's outcome. isManual skips the auto-sync
     * switch and is stored as manual or auto in the sync record. startTime is taken here, so the
     * recorded duration also covers the status request and the direction check.
     */
    suspend fun sync(isManual: Boolean = false): SyncResult {
        val startTime = System.currentTimeMillis()
        DebugLogger.log(TAG, "========== 开始同步 ==========")
        DebugLogger.log(TAG, "同步类型: ${if (isManual) "手动" else "自动"}")
        
        val user = userRepository.getCurrentUser()
        if (user == null) {
            DebugLogger.log(TAG, "用户未登录")
            return SyncResult.NotLoggedIn
        }
        
        val unionId = user.unionId
        
        if (!isManual) {
            val config = syncRepository.getSyncConfig(unionId)
            // Only an explicit false stops auto sync; a missing config counts as enabled.
            if (config?.autoSyncEnabled == false) {
                DebugLogger.log(TAG, "自动同步已关闭")
                return SyncResult.SyncDisabled
            }
        }
        
        val localTagCount = tagRepository.getTagCount()
        DebugLogger.log(TAG, "本地标签数: $localTagCount")
        
        // getCloudSyncStatusInternal already turns network and HTTP errors into an unsuccessful
        // response, so only the coroutine timeout needs catching here.
        val cloudStatus = try {
            withTimeout(SYNC_TIMEOUT_MS) {
                getCloudSyncStatusInternal(unionId)
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            DebugLogger.log(TAG, "获取云端状态超时")
            return SyncResult.Timeout(true)
        }
        
        // Past this check cloudStatus is known to be non-null, so the lines below read its fields
        // directly. A null or failed status ends the pass with its errMsg or a fallback message.
        if (cloudStatus?.success == true) {
            DebugLogger.log(TAG, "云端数据: 标签数=${cloudStatus.tagCount}")
        } else {
            DebugLogger.log(TAG, "获取云端状态失败: ${cloudStatus?.errMsg}")
            return SyncResult.Failed(cloudStatus?.errMsg ?: "获取云端状态失败")
        }
        
        // This device's id is compared with the device id the cloud status reports.
        val deviceId = DeviceManager.getDeviceId(context)
        val cloudDeviceId = cloudStatus.deviceId
        
        // For example, 0 local tags gives RESTORE. 5 local and 0 cloud tags gives BACKUP. 5 local
        // and 8 cloud tags with equal device ids gives BACKUP, and with a different or null cloud
        // id gives CONFLICT.
        val direction = determineSyncDirection(
            localTagCount = localTagCount,
            cloudTagCount = cloudStatus.tagCount,
            deviceId = deviceId,
            cloudDeviceId = cloudDeviceId,
            unionId = unionId
        )
        
        return when (direction) {
            is SyncDirection.BACKUP -> {
                val result = performBackupTags(unionId, deviceId, isManual, startTime)
                // Quick entries are pushed even when the tag backup failed or timed out, and their
                // result is dropped.
                performBackupQuickEntries(unionId, deviceId, isManual, startTime)
                result
            }
            is SyncDirection.RESTORE -> {
                val result = performRestoreTags(unionId, deviceId, isManual, startTime)
                performRestoreQuickEntries(unionId, deviceId, isManual, startTime)
                result
            }
            is SyncDirection.CONFLICT -> {
                // Settled automatically, this branch yields the tag restore's result, as RESTORE
                // does.
                if (direction.canAutoHandle) {
                    DebugLogger.log(TAG, "冲突自动处理: 云端 → 本地")
                    val result = performRestoreTags(unionId, deviceId, isManual, startTime)
                    performRestoreQuickEntries(unionId, deviceId, isManual, startTime)
                    result
                } else {
                    // Nothing is written here. The caller can settle the conflict through
                    // resolveConflict or count the skip through incrementConflictSkipCount.
                    SyncResult.Conflict(localTagCount)
                }
            }
        }
    }
    
    /**
     * The checks run in order, so an empty local side wins over an empty cloud: 0 local and 0
     * cloud tags gives RESTORE, not BACKUP.
     */
    private suspend fun determineSyncDirection(
        localTagCount: Int,
        cloudTagCount: Int,
        deviceId: String,
        cloudDeviceId: String?,
        unionId: String
    ): SyncDirection {
        DebugLogger.log(TAG, "判断参数: localTagCount=$localTagCount, cloudTagCount=$cloudTagCount")
        DebugLogger.log(TAG, "设备ID对比: deviceId=$deviceId, cloudDeviceId=$cloudDeviceId")
        
        if (localTagCount == 0) {
            DebugLogger.log(TAG, "判断结果: 云端 → 本地 (本地无标签)")
            return SyncDirection.RESTORE
        }
        
        // A cloud that holds no tags yet (a new user) takes the local tags; a conflict needs data
        // on both sides.
        if (cloudTagCount == 0) {
            DebugLogger.log(TAG, "判断结果: 本地 → 云端 (云端无标签)")
            return SyncDirection.BACKUP
        }
        
        // When the cloud reports this device's own id, local tags overwrite the cloud without
        // asking. A null cloud id never matches.
        if (localTagCount > 0 && cloudDeviceId != null && deviceId == cloudDeviceId) {
            DebugLogger.log(TAG, "判断结果: 本地 → 云端 (设备匹配)")
            return SyncDirection.BACKUP
        }
        
        if (localTagCount > 0) {
            // The skip count comes from the local sync config and counts as 0 without one, so that
            // conflict goes to the user. For example, skipCount 4 gives CONFLICT(true), and sync
            // then restores from the cloud.
            val config = syncRepository.getSyncConfig(unionId)
            val skipCount = config?.skipConflictCount ?: 0
            DebugLogger.log(TAG, "判断结果: 冲突 (设备不匹配或云端无设备, 已跳过${skipCount}次)")
            // Once the conflict has been skipped often enough, it may be resolved automatically
            return SyncDirection.CONFLICT(skipCount >= MAX_SKIP_COUNT)
        }
        
        DebugLogger.log(TAG, "判断结果: 默认冲突")
        return SyncDirection.CONFLICT(false)
    }
    
    /**
     * Uploads each local tag as a CloudTagRecord, with its id turned into a string. On success it
     * stores the sync time, the cloud stats and a zero skip count, then logs an upload record. A
     * failed reply logs a failed record, while timeouts and exceptions return without any record.
     */
    private suspend fun performBackupTags(
        unionId: String,
        deviceId: String,
        isManual: Boolean,
        startTime: Long
    ): SyncResult {
        DebugLogger.log(TAG, "执行备份: 本地标签 → 云端")
        
        // The full list is sent on every backup, preset tags included.
        val allTags = tagRepository.getAllTagsSuspend()
        val cloudTags = allTags.map { tag ->
            CloudTagRecord(
                tagId = tag.id.toString(),
                tagName = tag.name,
                tagColor = tag.color,
                isPreset = tag.isPreset
            )
        }
        
        DebugLogger.log(TAG, "待备份标签: ${cloudTags.size}")
        
        try {
            val response = withTimeout(SYNC_TIMEOUT_MS) {
                callSyncTagsCloudFunction(
                    CloudSyncRequest(
                        unionId = unionId,
                        deviceId = deviceId,
                        0L,
                        tags = cloudTags
                    )
                )
            }
            
            if (response.success) {
                // Stamped with the completion time, not with startTime.
                syncRepository.updateLastSyncTime(unionId, System.currentTimeMillis())
                
                // The tag count and update time come from the cloud's reply, not from the list
                // just sent.
                syncRepository.updateCloudStats(unionId, 0, response.tagCount, response.lastUpdateTime)
                
                // With the count cleared, later conflicts must again be skipped MAX_SKIP_COUNT
                // times before sync settles them on its own.
                syncRepository.resetSkipCount(unionId)
                
                recordSyncResult(unionId, isManual, "upload", cloudTags.size, true, startTime)
                DebugLogger.log(TAG, "标签备份成功")
                return SyncResult.Success
            } else {
                recordSyncResult(unionId, isManual, "upload", cloudTags.size, false, startTime, response.errMsg)
                return SyncResult.Failed(response.errMsg ?: "备份失败")
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            DebugLogger.log(TAG, "备份超时")
            return SyncResult.Timeout(true)
        } catch (e: Exception) {
            DebugLogger.log(TAG, "备份异常: ${e.message}")
            return SyncResult.Failed(e.message ?: "备份失败")
        }
    }
    
    /**
     * Uploads each local quick entry with its position, name, pending tags, color and default
     * flag. A failed reply or an exception is only logged, and every path returns Success.
     */
    private suspend fun performBackupQuickEntries(
        unionId: String,
        deviceId: String,
        isManual: Boolean,
        startTime: Long
    ): SyncResult {
        DebugLogger.log(TAG, "执行备份: 本地快捷入口 → 云端，用户: $unionId")
        
        val allEntries = quickEntryRepository.getAllEntriesSuspend()
        DebugLogger.log(TAG, "待备份快捷入口: ${allEntries.size}")
        
        val cloudEntries = allEntries.map { entry ->
            CloudQuickEntryRecord(
                position = entry.position,
                name = entry.name,
                pendingTags = entry.pendingTags,
                color = entry.color,
                isDefault = entry.isDefault
            )
        }
        
        val request = CloudQuickEntryRequest(
            unionId = unionId,
            deviceId = deviceId,
            entries = cloudEntries
        )
        
        try {
            val response = withTimeout(SYNC_TIMEOUT_MS) {
                callSyncQuickEntriesCloudFunction(request)
            }
            
            if (response.success) {
                DebugLogger.log(TAG, "快捷入口备份成功，上传数量: ${cloudEntries.size}")
            } else {
                DebugLogger.log(TAG, "快捷入口备份失败: ${response.errMsg}")
            }
            
            return SyncResult.Success
        } catch (e: Exception) {
            DebugLogger.log(TAG, "快捷入口备份异常: ${e.message}")
            return SyncResult.Success
        }
    }
    
    /**
     * Sends a request with tags = null and applies the cloud's tag list through
     * saveCloudTagsToLocal. On success it updates the sync time, cloud stats and skip count as the
     * backup does, then stores this device's id in the sync config.
     */
    private suspend fun performRestoreTags(
        unionId: String,
        deviceId: String,
        isManual: Boolean,
        startTime: Long
    ): SyncResult {
        DebugLogger.log(TAG, "执行恢复: 云端标签 → 本地")
        
        try {
            val response = withTimeout(SYNC_TIMEOUT_MS) {
                callSyncTagsCloudFunction(
                    CloudSyncRequest(
                        unionId = unionId,
                        deviceId = deviceId,
                        0L,
                        null,
                        tags = null
                    )
                )
            }
            
            // A successful reply without cloudTags counts as a failure and is recorded with 0
            // items.
            if (response.success && response.cloudTags != null) {
                val restoredCount = saveCloudTagsToLocal(response.cloudTags)
                
                syncRepository.updateLastSyncTime(unionId, System.currentTimeMillis())
                
                syncRepository.updateCloudStats(unionId, 0, response.tagCount, response.lastUpdateTime)
                
                syncRepository.resetSkipCount(unionId)
                
                // An existing config gets the device id through copy, so its other settings are
                // kept. When none exists, a new config is built from just the user and device id.
                val config = syncRepository.getSyncConfig(unionId)
                if (config != null) {
                    syncRepository.updateSyncConfig(config.copy(deviceId = deviceId))
                } else {
                    syncRepository.updateSyncConfig(
                        SyncConfigEntity(
                            unionId = unionId,
                            deviceId = deviceId
                        )
                    )
                }
                
                // The record counts only tags newly inserted locally, not the length of the cloud
                // list.
                recordSyncResult(unionId, isManual, "download", restoredCount, true, startTime)
                DebugLogger.log(TAG, "标签恢复成功，恢复标签数: $restoredCount")
                return SyncResult.Success
            } else {
                recordSyncResult(unionId, isManual, "download", 0, false, startTime, response.errMsg)
                return SyncResult.Failed(response.errMsg ?: "恢复失败")
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            DebugLogger.log(TAG, "恢复超时")
            return SyncResult.Timeout(true)
        } catch (e: Exception) {
            DebugLogger.log(TAG, "恢复异常: ${e.message}")
            return SyncResult.Failed(e.message ?: "恢复失败")
        }
    }
    
    /**
     * Pulls quick entries from the cloud and replaces the local table only when the reply holds at
     * least one entry. Every path, exceptions included, returns Success.
     */
    private suspend fun performRestoreQuickEntries(
        unionId: String,
        deviceId: String,
        isManual: Boolean,
        startTime: Long
    ): SyncResult {
        DebugLogger.log(TAG, "执行恢复: 云端快捷入口 → 本地")
        
        val localEntries = quickEntryRepository.getAllEntriesSuspend()
        // Local entries are replaced only when the table is empty, or when it holds just the
        // untouched default entries a new install seeds. In every other case the cloud is not
        // called at all.
        if (localEntries.isNotEmpty()) {
            // Kotlin list equality compares element by element and in order, so a reordered or
            // edited default list counts as user data and blocks the restore.
            val isOnlyDefaultEntry = localEntries == QuickEntryRepository.DEFAULT_ENTRIES
            
            if (!isOnlyDefaultEntry) {
                DebugLogger.log(TAG, "本地已有用户自定义的快捷入口，跳过云端恢复")
                return SyncResult.Success
            }
            DebugLogger.log(TAG, "本地只有默认数据，允许云端恢复")
        }
        
        val request = CloudQuickEntryRequest(
            unionId = unionId,
            deviceId = deviceId,
            entries = null
        )
        
        try {
            val response = withTimeout(SYNC_TIMEOUT_MS) {
                callSyncQuickEntriesCloudFunction(request)
            }
            
            if (response.success && response.entries != null && response.entries.isNotEmpty()) {
                // Clearing before inserting makes this a full replace, not a merge. With 4 default
                // entries locally and 2 from the cloud, 2 remain.
                quickEntryRepository.clearAll()
                
                val newEntries = response.entries.map { record ->
                    QuickEntryEntity(
                        position = record.position,
                        name = record.name,
                        pendingTags = record.pendingTags,
                        color = record.color,
                        isDefault = record.isDefault
                    )
                }
                quickEntryRepository.insertAll(newEntries)
                
                DebugLogger.log(TAG, "快捷入口恢复成功，恢复数量: ${newEntries.size}")
                return SyncResult.Success
            } else {
                DebugLogger.log(TAG, "云端无快捷入口数据，保持本地配置")
                return SyncResult.Success
            }
        } catch (e: Exception) {
            DebugLogger.log(TAG, "快捷入口恢复异常: ${e.message}")
            return SyncResult.Success
        }
    }
    
    /**
     * Merges by tag name: a cloud tag is inserted only if no local tag has that name, and existing
     * tags keep their own color and preset flag. For example, local Work and Home with cloud Work
     * and Travel adds Travel and returns 1. Local tags absent from the cloud stay.
     */
    private suspend fun saveCloudTagsToLocal(cloudTags: List<CloudTagRecord>): Int {
        var restoredCount = 0
        
        for (tagRecord in cloudTags) {
            val existingTag = tagRepository.getTagByName(tagRecord.tagName)
            
            if (existingTag == null) {
                val tagEntity = TagEntity(
                    name = tagRecord.tagName,
                    color = tagRecord.tagColor,
                    isPreset = tagRecord.isPreset
                )
                tagRepository.insert(tagEntity)
                restoredCount++
            }
        }
        
        DebugLogger.log(TAG, "恢复完成: 新增标签=$restoredCount")
        return restoredCount
    }
    
    /**
     * Writes one SyncRecordEntity per tag step. fileCount is always 0 and the item count goes into
     * tagCount. durationMs runs from the startTime passed in: started at 1000 and saved at 2350
     * gives 1350.
     */
    private suspend fun recordSyncResult(
        unionId: String,
        isManual: Boolean,
        direction: String,
        itemCount: Int,
        success: Boolean,
        startTime: Long,
        errorMsg: String? = null
    ) {
        val record = SyncRecordEntity(
            unionId = unionId,
            syncType = if (isManual) "manual" else "auto",
            direction = direction,
            syncTime = System.currentTimeMillis(),
            fileCount = 0,
            tagCount = itemCount,
            success = success,
            errorMsg = errorMsg,
            durationMs = System.currentTimeMillis() - startTime
        )
        syncRepository.saveSyncRecord(record)
    }
    
    /**
     * Advances the count that determineSyncDirection compares with MAX_SKIP_COUNT. After three
     * calls with no successful tag step in between, the next conflict is restored from the cloud
     * without asking.
     */
    suspend fun incrementConflictSkipCount(unionId: String) {
        syncRepository.incrementSkipCount(unionId)
    }
    
    /**
     * Sets the count back to its start, as every successful tag step also does.
     */
    suspend fun resetConflictSkipCount(unionId: String) {
        syncRepository.resetSkipCount(unionId)
    }
    
    /**
     * Returns the tag step's result, as sync does. Each step gets its own start time, so each
     * recorded duration covers only that step's own work.
     */
    suspend fun resolveConflict(unionId: String, chooseLocal: Boolean): SyncResult {
        DebugLogger.log(TAG, "resolveConflict手动解决冲突, chooseLocal=$chooseLocal")
        
        val deviceId = DeviceManager.getDeviceId(context)
        
        // true pushes local tags and quick entries to the cloud, and false pulls both from it.
        // Either way the tag record is stored as a manual sync.
        return if (chooseLocal) {
            val result = performBackupTags(unionId, deviceId, true, System.currentTimeMillis())
            performBackupQuickEntries(unionId, deviceId, true, System.currentTimeMillis())
            result
        } else {
            val result = performRestoreTags(unionId, deviceId, true, System.currentTimeMillis())
            performRestoreQuickEntries(unionId, deviceId, true, System.currentTimeMillis())
            result
        }
    }
    
    /**
     * Posts the request as JSON to the syncTags function on the IO dispatcher and decodes the
     * reply. Non-200 codes and thrown exceptions come back as a response with success = false and
     * an errMsg, so callers see these failures only through that flag.
     */
    private suspend fun callSyncTagsCloudFunction(request: CloudSyncRequest): CloudSyncResponse {
        return withContext(Dispatchers.IO) {
            DebugLogger.log(TAG, "========== 调用云函数 syncTags ==========")
            
            val url = CloudConfig.url("$CLOUD_FUNCTION_BASE_URL$SYNC_TAGS_PATH")
            val connection = url.openConnection() as HttpURLConnection
            
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = SYNC_TIMEOUT_MS.toInt()
                connection.readTimeout = SYNC_TIMEOUT_MS.toInt()
                
                val requestBody = json.encodeToString(CloudSyncRequest.serializer(), request)
                
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(requestBody)
                    writer.flush()
                }
                
                val responseCode = connection.responseCode
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = StringBuilder()
                    // Lines are joined without separators, which the JSON decode does not need.
                    BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }
                    
                    json.decodeFromString(CloudSyncResponse.serializer(), response.toString())
                } else {
                    CloudSyncResponse(success = false, errMsg = "HTTP错误: $responseCode")
                }
            } catch (e: Exception) {
                DebugLogger.log(TAG, "调用云函数异常: ${e.message}")
                CloudSyncResponse(success = false, errMsg = e.message ?: "网络请求失败")
            } finally {
                // Runs on every path, so each call releases the one connection it opened.
                connection.disconnect()
            }
        }
    }
    
    /**
     * Follows the same request flow as callSyncTagsCloudFunction, for the quick-entry function.
     * Here the connection setup and the body encoding sit outside the try, so exceptions from them
     * reach the calling quick-entry step, which catches them.
     */
    private suspend fun callSyncQuickEntriesCloudFunction(request: CloudQuickEntryRequest): CloudQuickEntryResponse {
        return withContext(Dispatchers.IO) {
            DebugLogger.log(TAG, "========== 调用云函数 syncQuickEntries ==========")
            
            val url = CloudConfig.url("$CLOUD_FUNCTION_BASE_URL/syncQuickEntries")
            val connection = url.openConnection() as HttpURLConnection
            
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.connectTimeout = SYNC_TIMEOUT_MS.toInt()
            connection.readTimeout = SYNC_TIMEOUT_MS.toInt()
            
            val requestBody = json.encodeToString(CloudQuickEntryRequest.serializer(), request)
            
            try {
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(requestBody)
                    writer.flush()
                }
                
                val responseCode = connection.responseCode
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = StringBuilder()
                    BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }
                    
                    json.decodeFromString(CloudQuickEntryResponse.serializer(), response.toString())
                } else {
                    CloudQuickEntryResponse(success = false, errMsg = "HTTP错误: $responseCode")
                }
            } catch (e: Exception) {
                DebugLogger.log(TAG, "调用云函数异常: ${e.message}")
                CloudQuickEntryResponse(success = false, errMsg = e.message ?: "网络请求失败")
            } finally {
                connection.disconnect()
            }
        }
    }
    
    suspend fun getCurrentUser(): UserEntity? {
        return userRepository.getCurrentUser()
    }
    
    suspend fun getCloudSyncStatus(unionId: String): CloudSyncStatusResponse? {
        // Unlike sync, this wraps the status request in no coroutine timeout, leaving only the
        // connection's own connect and read timeouts.
        return getCloudSyncStatusInternal(unionId)
    }

    /**
     * 云端有这个用户的标签或快捷入口，而本地还没有自己的标签（只有预设标签）时，提醒从云端恢复
     */
    suspend fun shouldRemindRestore(unionId: String): Boolean {
        // “不再提醒” on either reminder dialog silences this one too
        if (BackupReminderManager.isNeverRemind()) return false
        // Any tag not marked preset means the user already has tags of their own, so there is no
        // reminder. An empty tag list passes this check.
        if (tagRepository.getAllTagsSuspend().any { !it.isPreset }) return false
        val status = getCloudSyncStatusInternal(unionId) ?: return false
        // For example, a successful status with 0 tags and 2 quick entries still triggers the
        // reminder.
        return status.success && (status.tagCount > 0 || status.quickEntryCount > 0)
    }
    
    /**
     * Restores tags and quick entries without fetching the status or checking for a conflict. Both
     * steps share one start time, and the tag record is stored as an auto sync.
     */
    suspend fun restoreFromCloud(unionId: String): SyncResult {
        DebugLogger.log(TAG, "========== 直接执行云端恢复 ==========")
        
        val deviceId = DeviceManager.getDeviceId(context)
        val startTime = System.currentTimeMillis()
        
        val result = performRestoreTags(unionId, deviceId, false, startTime)
        performRestoreQuickEntries(unionId, deviceId, false, startTime)
        
        return result
    }
    
    /**
     * Posts only the unionId to the status function and decodes the reply. HTTP and I/O errors
     * become an unsuccessful response with an errMsg rather than null.
     */
    private suspend fun getCloudSyncStatusInternal(unionId: String): CloudSyncStatusResponse? {
        return withContext(Dispatchers.IO) {
            val url = CloudConfig.url("$CLOUD_FUNCTION_BASE_URL$GET_SYNC_STATUS_PATH")
            val connection = url.openConnection() as HttpURLConnection
            
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = SYNC_TIMEOUT_MS.toInt()
                connection.readTimeout = SYNC_TIMEOUT_MS.toInt()
                
                val requestBody = json.encodeToString(
                    CloudSyncStatusRequest.serializer(), 
                    CloudSyncStatusRequest(unionId = unionId)
                )
                
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(requestBody)
                    writer.flush()
                }
                
                val responseCode = connection.responseCode
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = StringBuilder()
                    BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }
                    
                    json.decodeFromString(CloudSyncStatusResponse.serializer(), response.toString())
                } else {
                    CloudSyncStatusResponse(success = false, errMsg = "HTTP错误: $responseCode")
                }
            } catch (e: Exception) {
                DebugLogger.log(TAG, "调用云函数异常: ${e.message}")
                CloudSyncStatusResponse(success = false, errMsg = e.message ?: "网络请求失败")
            } finally {
                connection.disconnect()
            }
        }
    }
}
