/*
 * Room access to sync_config, one row per unionId holding sync settings and cloud statistics. Each
 * targeted UPDATE changes one group of columns. consecutiveSkipCount is raised by
 * incrementSkipCount and set back to 0 by resetSkipCount. All of these do nothing if no row exists
 * for the unionId.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galranix.app.data.entity.SyncConfigEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SyncConfigDao {

    @Query("SELECT * FROM sync_config WHERE unionId = :unionId")
    suspend fun getByUnionId(unionId: String): SyncConfigEntity?

    @Query("SELECT * FROM sync_config WHERE unionId = :unionId")
    fun getByUnionIdFlow(unionId: String): Flow<SyncConfigEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(config: SyncConfigEntity)

    @Update
    suspend fun update(config: SyncConfigEntity)

    @Delete
    suspend fun delete(config: SyncConfigEntity)

    @Query("UPDATE sync_config SET autoSyncEnabled = :enabled WHERE unionId = :unionId")
    suspend fun updateAutoSync(unionId: String, enabled: Boolean)

    /**
     * Writes the same time into both lastSyncTime and updatedAt.
     */
    @Query("UPDATE sync_config SET lastSyncTime = :time, updatedAt = :time WHERE unionId = :unionId")
    suspend fun updateLastSyncTime(unionId: String, time: Long)

    /**
     * Overwrites the cloud counts with the given values instead of adding to them; updatedAt is
     * left unchanged.
     */
    @Query("UPDATE sync_config SET cloudFileCount = :fileCount, cloudTagCount = :tagCount, cloudUpdateTime = :updateTime WHERE unionId = :unionId")
    suspend fun updateCloudStats(unionId: String, fileCount: Int, tagCount: Int, updateTime: Long)

    @Query("UPDATE sync_config SET consecutiveSkipCount = consecutiveSkipCount + 1 WHERE unionId = :unionId")
    suspend fun incrementSkipCount(unionId: String)

    @Query("UPDATE sync_config SET consecutiveSkipCount = 0 WHERE unionId = :unionId")
    suspend fun resetSkipCount(unionId: String)
}
