/*
 * Room access to quick_entries, ordered by their position column. Entries can be observed as a
 * Flow, read once, looked up by position, inserted, updated or deleted one at a time, or cleared
 * all at once.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galranix.app.data.entity.QuickEntryEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface QuickEntryDao {

    @Query("SELECT * FROM quick_entries ORDER BY position ASC")
    fun getAllEntries(): Flow<List<QuickEntryEntity>>

    @Query("SELECT * FROM quick_entries ORDER BY position ASC")
    suspend fun getAllEntriesSuspend(): List<QuickEntryEntity>

    /**
     * Returns null for an unused position; if several entries share a position, only one of them
     * is returned.
     */
    @Query("SELECT * FROM quick_entries WHERE position = :position")
    suspend fun getEntryByPosition(position: Int): QuickEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: QuickEntryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<QuickEntryEntity>)

    @Update
    suspend fun update(entry: QuickEntryEntity)

    @Delete
    suspend fun delete(entry: QuickEntryEntity)

    @Query("DELETE FROM quick_entries")
    suspend fun deleteAll()
}
