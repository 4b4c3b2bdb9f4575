package com.galranix.app.data.repository

import com.galranix.app.data.model.CloudSyncRequest
import com.galranix.app.data.model.CloudSyncResponse

/**
 * Returns the result of callSyncTagsCloudFunction unchanged, failures included.
 */
internal suspend fun SyncManager.performBackupTagsResponse(request: CloudSyncRequest): CloudSyncResponse {
    return callSyncTagsCloudFunction(request)
}
