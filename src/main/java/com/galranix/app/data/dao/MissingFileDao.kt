/*
 * Room access to missing_files, rows keyed by file hash with a status of 'pending' or 'found'.
 * Pending rows are listed by missingSince, newest first. markAsFound switches the status and
 * stamps foundTime, and deleteOldFound later prunes found rows whose foundTime is older than a
 * cutoff.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galranix.app.data.entity.MissingFileEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface MissingFileDao {

    /**
     * The Flow re-emits whenever the table changes, so a row marked found drops out of the list.
     */
    @Query("SELECT * FROM missing_files WHERE status = 'pending' ORDER BY missingSince DESC")
    fun getAllPending(): Flow<List<MissingFileEntity>>

    @Query("SELECT * FROM missing_files WHERE status = 'pending' ORDER BY missingSince DESC")
    suspend fun getAllPendingSuspend(): List<MissingFileEntity>

    @Query("SELECT * FROM missing_files WHERE hash = :hash")
    suspend fun getByHash(hash: String): MissingFileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(missingFile: MissingFileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(missingFiles: List<MissingFileEntity>)

    @Delete
    suspend fun delete(missingFile: MissingFileEntity)

    @Query("DELETE FROM missing_files WHERE hash = :hash")
    suspend fun deleteByHash(hash: String)

    // foundTime 取当前时间（毫秒）
    @Query("UPDATE missing_files SET status = 'found', foundTime = (strftime('%s', 'now') * 1000) WHERE hash = :hash")
    suspend fun markAsFound(hash: String)

    /**
     * Uses the same filter as getAllPending, so it equals the size of that list.
     */
    @Query("SELECT COUNT(*) FROM missing_files WHERE status = 'pending'")
    suspend fun getPendingCount(): Int

    /**
     * Pending rows are never removed here, and a row whose foundTime is NULL fails the comparison
     * and also stays.
     */
    @Query("DELETE FROM missing_files WHERE status = 'found' AND foundTime < :beforeTime")
    suspend fun deleteOldFound(beforeTime: Long)
}
