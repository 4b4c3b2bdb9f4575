/*
 * Room access to points_summary, one row per openId holding totalPoints, todayPoints,
 * lastUpdateDate and updatedAt. Every UPDATE here changes nothing unless that row exists, so
 * insert must run first for a new user.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.PointsSummaryEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface PointsSummaryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(summary: PointsSummaryEntity)

    @Query("SELECT * FROM points_summary WHERE openId = :openId")
    fun getSummary(openId: String): Flow<PointsSummaryEntity?>

    @Query("SELECT * FROM points_summary WHERE openId = :openId")
    suspend fun getSummarySuspend(openId: String): PointsSummaryEntity?

    @Query("UPDATE points_summary SET totalPoints = :totalPoints, todayPoints = :todayPoints, lastUpdateDate = :lastUpdateDate, updatedAt = :updatedAt WHERE openId = :openId")
    suspend fun updateSummary(openId: String, totalPoints: Int, todayPoints: Int, lastUpdateDate: String, updatedAt: Long = System.currentTimeMillis())

    /**
     * Sets todayPoints and lastUpdateDate only; totalPoints and updatedAt keep their values.
     */
    @Query("UPDATE points_summary SET todayPoints = :todayPoints, lastUpdateDate = :lastUpdateDate WHERE openId = :openId")
    suspend fun updateTodayPoints(openId: String, todayPoints: Int, lastUpdateDate: String)

    /**
     * Adds inside SQL in one statement, so two calls in a row both count; todayPoints is not
     * changed here. updatedAt defaults to the clock when the call's arguments are evaluated.
     */
    @Query("UPDATE points_summary SET totalPoints = totalPoints + :points, updatedAt = :updatedAt WHERE openId = :openId")
    suspend fun addPoints(openId: String, points: Int, updatedAt: Long = System.currentTimeMillis())
}
