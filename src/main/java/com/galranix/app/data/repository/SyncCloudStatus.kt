/*
 * Delegates the status lookup to getCloudSyncStatus and returns its result unchanged, null
 * included.
 */
package com.galranix.app.data.repository

import com.galranix.app.data.model.CloudSyncStatusResponse

internal suspend fun SyncManager.syncCloudStatus(unionId: String): CloudSyncStatusResponse? {
    return getCloudSyncStatus(unionId)
}
