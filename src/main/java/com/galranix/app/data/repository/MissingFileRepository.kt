package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.MissingFileEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Repository for managing missing files records
 */
class MissingFileRepository(private val context: Context) {

    private val db = AppDatabase.getInstance(context)

    /**
     * Insert a missing file record
     */
    suspend fun insert(missingFile: MissingFileEntity): Unit = withContext(Dispatchers.IO) {
        // Every suspend method here switches to Dispatchers.IO before touching the DAO, so callers
        // may invoke them from the main thread.
        db.missingFileDao().insert(missingFile)
    }

    /**
     * Insert multiple missing file records
     */
    suspend fun insertAll(missingFiles: List<MissingFileEntity>): Unit = withContext(Dispatchers.IO) {
        db.missingFileDao().insertAll(missingFiles)
    }

    /**
     * Delete a missing file by hash
     */
    suspend fun deleteByHash(hash: String): Unit = withContext(Dispatchers.IO) {
        db.missingFileDao().deleteByHash(hash)
    }

    /**
     * Get a missing file by hash
     */
    suspend fun getByHash(hash: String): MissingFileEntity? = withContext(Dispatchers.IO) {
        db.missingFileDao().getByHash(hash)
    }

    /**
     * Get all pending missing files as Flow
     */
    fun getAllPending(): Flow<List<MissingFileEntity>> {
        // This is not suspend and not wrapped in withContext; the DAO's Flow is returned unchanged
        // to the caller.
        return db.missingFileDao().getAllPending()
    }

    /**
     * Get all pending missing files (suspend)
     */
    suspend fun getAllPendingSuspend(): List<MissingFileEntity> = withContext(Dispatchers.IO) {
        db.missingFileDao().getAllPendingSuspend()
    }

    /**
     * Get count of pending missing files
     */
    suspend fun getPendingCount(): Int = withContext(Dispatchers.IO) {
        db.missingFileDao().getPendingCount()
    }

    /**
     * Mark a missing file as found
     */
    suspend fun markAsFound(hash: String): Unit = withContext(Dispatchers.IO) {
        db.missingFileDao().markAsFound(hash)
    }
}
