/*
 * Wraps the sync-config and sync-record tables of the app database in suspend calls, and each call
 * switches to the IO dispatcher before it touches a DAO. Reads return null when no row exists yet
 * for the unionId. Writers that change single config columns first make sure the user's row
 * exists, then run their update on it. updateSyncConfig instead hands a whole entity to insert.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.dao.FileDao
import com.galranix.app.data.dao.SyncConfigDao
import com.galranix.app.data.dao.SyncRecordDao
import com.galranix.app.data.dao.TagDao
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.SyncConfigEntity
import com.galranix.app.data.entity.SyncRecordEntity
import com.galranix.app.utils.DeviceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncRepository(private val context: Context) {

    /**
     * The shared database instance is fetched once per repository, and the DAOs below are taken
     * from it when the repository is constructed.
     */
    private val database = AppDatabase.getInstance(context)
    private val fileDao: FileDao = database.fileDao()
    private val tagDao: TagDao = database.tagDao()
    private val syncConfigDao: SyncConfigDao = database.syncConfigDao()
    private val syncRecordDao: SyncRecordDao = database.syncRecordDao()

    /**
     * Returns null until some writer or insert has created a row for this unionId.
     */
    suspend fun getSyncConfig(unionId: String): SyncConfigEntity? = withContext(Dispatchers.IO) {
        syncConfigDao.getByUnionId(unionId)
    }

    suspend fun updateSyncConfig(config: SyncConfigEntity): Unit = withContext(Dispatchers.IO) {
        syncConfigDao.insert(config)
    }

    /**
     * The config writers below are UPDATEs; this creates the user's row (this device, defaults)
     * the first time one of them runs, so they take effect before any restore has written one.
     */
    private suspend fun ensureSyncConfig(unionId: String) {
        // Inserts only when the lookup finds nothing, so an existing row keeps its stored values.
        if (syncConfigDao.getByUnionId(unionId) == null) {
            syncConfigDao.insert(SyncConfigEntity(unionId = unionId, deviceId = DeviceManager.getDeviceId(context)))
        }
    }

    suspend fun updateAutoSync(unionId: String, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        // Must come before the update; an UPDATE that matches no row changes nothing.
        ensureSyncConfig(unionId)
        syncConfigDao.updateAutoSync(unionId, enabled)
    }

    suspend fun updateLastSyncTime(unionId: String, time: Long): Unit = withContext(Dispatchers.IO) {
        ensureSyncConfig(unionId)
        syncConfigDao.updateLastSyncTime(unionId, time)
    }

    suspend fun getLastSyncRecord(unionId: String): SyncRecordEntity? = withContext(Dispatchers.IO) {
        syncRecordDao.getLastRecord(unionId)
    }

    suspend fun saveSyncRecord(record: SyncRecordEntity): Unit = withContext(Dispatchers.IO) {
        syncRecordDao.insert(record)
    }

    suspend fun updateCloudStats(unionId: String, fileCount: Int, tagCount: Int, updateTime: Long): Unit = withContext(Dispatchers.IO) {
        ensureSyncConfig(unionId)
        syncConfigDao.updateCloudStats(unionId, fileCount, tagCount, updateTime)
    }

    suspend fun incrementSkipCount(unionId: String): Unit = withContext(Dispatchers.IO) {
        ensureSyncConfig(unionId)
        // On a row just created by ensureSyncConfig, the count starts from the entity's default
        // value.
        syncConfigDao.incrementSkipCount(unionId)
    }

    suspend fun resetSkipCount(unionId: String): Unit = withContext(Dispatchers.IO) {
        ensureSyncConfig(unionId)
        syncConfigDao.resetSkipCount(unionId)
    }
}
