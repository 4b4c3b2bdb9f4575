/*
 * Room access to daily_tasks, one row per user and date, selected by openId and date. Reads come
 * either as a Flow, which re-emits when the table changes, or as a one-off suspend call. Counters
 * are raised in place by UPDATE statements, and these change nothing when no row exists for that
 * user and date, so the row has to be inserted first.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.DailyTaskEntity

import kotlinx.coroutines.flow.Flow

/**
 * 每日任务 DAO
 */
@Dao
interface DailyTaskDao {

    @Query("SELECT * FROM daily_tasks WHERE openId = :openId AND date = :date")
    fun getTaskByDate(openId: String, date: String): Flow<DailyTaskEntity?>

    @Query("SELECT * FROM daily_tasks WHERE openId = :openId AND date = :date")
    suspend fun getTaskByDateSuspend(openId: String, date: String): DailyTaskEntity?

    @Query("""
        SELECT * FROM daily_tasks
        WHERE openId = :openId
        ORDER BY date DESC
        LIMIT 7
    """)
    /**
     * Returns at most the seven rows with the greatest date values, newest first; if some days
     * have no row, these span more than seven calendar days.
     */
    suspend fun getRecentWeekTasks(openId: String): List<DailyTaskEntity>

    /**
     * REPLACE overwrites a row with a conflicting key, so every counter takes the value carried in
     * task.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: DailyTaskEntity)

    @Query("UPDATE daily_tasks SET shareCount = shareCount + 1 WHERE openId = :openId AND date = :date")
    suspend fun addShareCount(openId: String, date: String)

    @Query("UPDATE daily_tasks SET posterCount = posterCount + 1 WHERE openId = :openId AND date = :date")
    suspend fun addPosterCount(openId: String, date: String)

    /**
     * Adds count rather than 1, so one call can record a batch; for example, a row with
     * importCount 4 becomes 9 after addImportCount with count 5.
     */
    @Query("UPDATE daily_tasks SET importCount = importCount + :count WHERE openId = :openId AND date = :date")
    suspend fun addImportCount(openId: String, date: String, count: Int)

    @Query("UPDATE daily_tasks SET tagAddCount = tagAddCount + :count WHERE openId = :openId AND date = :date")
    suspend fun addTagAddCount(openId: String, date: String, count: Int)

    @Query("UPDATE daily_tasks SET syncCount = syncCount + 1 WHERE openId = :openId AND date = :date")
    suspend fun addSyncCount(openId: String, date: String)
}
