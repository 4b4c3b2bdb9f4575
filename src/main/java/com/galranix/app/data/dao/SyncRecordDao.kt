/*
 * Room access to sync_records, a per-unionId history of sync attempts, each with a status and
 * createdAt. It provides recent history as a Flow, 20 rows by default, the latest record, a count
 * of successful syncs after a time, and cleanup across all users.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.SyncRecordEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SyncRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: SyncRecordEntity)

    @Query("SELECT * FROM sync_records WHERE unionId = :unionId ORDER BY createdAt DESC LIMIT :limit")
    fun getRecentRecords(unionId: String, limit: Int = 20): Flow<List<SyncRecordEntity>>

    @Query("SELECT * FROM sync_records WHERE unionId = :unionId ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLastRecord(unionId: String): SyncRecordEntity?

    @Query("SELECT COUNT(*) FROM sync_records WHERE unionId = :unionId AND status = 'success' AND createdAt > :startTime")
    suspend fun getSuccessCountSince(unionId: String, startTime: Long): Int

    /**
     * Removes old rows for every unionId, not just for one user.
     */
    @Query("DELETE FROM sync_records WHERE createdAt < :beforeTime")
    suspend fun deleteOldRecords(beforeTime: Long)
}
