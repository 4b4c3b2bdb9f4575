package com.galranix.app.data.repository

import com.galranix.app.data.model.CloudQuickEntryRequest
import com.galranix.app.data.model.CloudQuickEntryResponse

/**
 * Backup and restore both go through callSyncQuickEntriesCloudFunction.
 */
internal suspend fun SyncManager.performBackupQuickEntriesResponse(request: CloudQuickEntryRequest): CloudQuickEntryResponse {
    return callSyncQuickEntriesCloudFunction(request)
}
