/*
 * Room access to points_records, a per-openId ledger of point entries with action, relatedId,
 * points and createdAt. Besides listing and bulk insert, it can look up an entry by action and
 * relatedId, which returns null when none exists. It can also sum points or count an action over a
 * createdAt window, where BETWEEN includes both ends, and prune old entries for one user.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.PointsRecordEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface PointsRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: PointsRecordEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<PointsRecordEntity>)

    /**
     * limit defaults to 50; rows come newest createdAt first.
     */
    @Query("SELECT * FROM points_records WHERE openId = :openId ORDER BY createdAt DESC LIMIT :limit")
    fun getRecentRecords(openId: String, limit: Int = 50): Flow<List<PointsRecordEntity>>

    @Query("SELECT * FROM points_records WHERE openId = :openId")
    suspend fun getAllRecords(openId: String): List<PointsRecordEntity>

    /**
     * If several rows share this openId, action and relatedId, only the first row the query yields
     * is returned.
     */
    @Query("SELECT * FROM points_records WHERE openId = :openId AND action = :action AND relatedId = :relatedId")
    suspend fun getRecordByActionAndRelatedId(openId: String, action: String, relatedId: String): PointsRecordEntity?

    @Query("SELECT SUM(points) FROM points_records WHERE openId = :openId AND createdAt BETWEEN :startTime AND :endTime")
    suspend fun getPointsInTimeRange(openId: String, startTime: Long, endTime: Long): Int?

    @Query("SELECT COUNT(*) FROM points_records WHERE openId = :openId AND action = :action AND createdAt BETWEEN :startTime AND :endTime")
    suspend fun getActionCountInTimeRange(openId: String, action: String, startTime: Long, endTime: Long): Int

    /**
     * Prunes only this user's rows; a row with createdAt equal to beforeTime is kept.
     */
    @Query("DELETE FROM points_records WHERE openId = :openId AND createdAt < :beforeTime")
    suspend fun deleteOldRecords(openId: String, beforeTime: Long)
}
