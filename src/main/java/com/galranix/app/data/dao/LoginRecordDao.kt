/*
 * Room access to login_records, a per-openId log of logins ordered by loginTime. It gives recent
 * entries as a Flow, the latest entry, counts since a given time, and pruning of rows older than a
 * cutoff for all users at once.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.LoginRecordEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface LoginRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: LoginRecordEntity): Long

    /**
     * limit defaults to 10 and is bound into LIMIT, so the result is the newest logins first.
     */
    @Query("SELECT * FROM login_records WHERE openId = :openId ORDER BY loginTime DESC LIMIT :limit")
    fun getRecentLoginRecords(openId: String, limit: Int = 10): Flow<List<LoginRecordEntity>>

    @Query("SELECT * FROM login_records WHERE openId = :openId ORDER BY loginTime DESC LIMIT 1")
    suspend fun getLastLoginRecord(openId: String): LoginRecordEntity?

    @Query("SELECT COUNT(*) FROM login_records WHERE openId = :openId AND loginTime >= :startTime")
    suspend fun getLoginCountSince(openId: String, startTime: Long): Int

    /**
     * Counts distinct openIds, so a user who logged in several times after startTime is counted
     * once.
     */
    @Query("SELECT COUNT(DISTINCT openId) FROM login_records WHERE loginTime >= :startTime")
    suspend fun getActiveUserCount(startTime: Long): Int

    @Query("DELETE FROM login_records WHERE loginTime < :beforeTime")
    suspend fun deleteOldRecords(beforeTime: Long)
}
