package com.galranix.app.data.repository

import com.galranix.app.data.model.CloudQuickEntryRequest
import com.galranix.app.data.model.CloudQuickEntryResponse

/**
 * The same call as backup; only the request passed in differs.
 */
internal suspend fun SyncManager.performRestoreQuickEntriesResponse(request: CloudQuickEntryRequest): CloudQuickEntryResponse {
    return callSyncQuickEntriesCloudFunction(request)
}
