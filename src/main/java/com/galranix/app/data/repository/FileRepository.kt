/*
 * Wraps the app database's file and file-tag DAOs in suspend functions that run each query on the
 * IO dispatcher, and passes the DAO Flow getters through unchanged. Files are identified by hash:
 * inserts look the hash up first and skip files already stored, and deletions remove a hash's
 * file-tag link rows before its file row. Photo and video lists come from loading every file and
 * filtering on isVideo in memory.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.dao.FileDao
import com.galranix.app.data.dao.FileTagDao
import com.galranix.app.data.dao.TagDao
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class FileRepository(private val context: Context) {
    private val database = AppDatabase.getInstance(context)
    internal val fileDao: FileDao = database.fileDao()
    private val fileTagDao: FileTagDao = database.fileTagDao()
    private val tagDao: TagDao = database.tagDao()
    
    /**
     * Returns true only after the DAO insert returns; a hash already present and any exception
     * (its stack trace is printed) both give false, so callers cannot tell a duplicate from a
     * failure.
     */
    suspend fun insert(file: ImportedFile): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val existing = fileDao.getByHash(file.hash)
                if (existing != null) {
                    return@withContext false
                }
                
                fileDao.insert(file)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
    
    /**
     * Files go one at a time with no try/catch, so an exception ends the loop and leaves earlier
     * inserts stored. Each insert is seen by the next lookup, so repeats within the batch are
     * dropped too: inputs a, b, a with b already stored insert and return only the first a.
     */
    suspend fun insertAll(files: List<ImportedFile>): List<ImportedFile> {
        return withContext(Dispatchers.IO) {
            val inserted = mutableListOf<ImportedFile>()
            for (file in files) {
                val existing = fileDao.getByHash(file.hash)
                if (existing == null) {
                    fileDao.insert(file)
                    inserted.add(file)
                }
            }
            inserted
        }
    }
    
    suspend fun getByHash(hash: String): ImportedFile? {
        return withContext(Dispatchers.IO) {
            fileDao.getByHash(hash)
        }
    }
    
    suspend fun exists(hash: String): Boolean {
        return withContext(Dispatchers.IO) {
            fileDao.getByHash(hash) != null
        }
    }
    
    /**
     * Link rows go first, so no link row is left pointing at a hash whose file row has already
     * been removed.
     */
    suspend fun deleteByHash(hash: String) {
        return withContext(Dispatchers.IO) {
            fileTagDao.deleteByFileHash(hash)
            fileDao.deleteByHash(hash)
        }
    }
    
    fun getAllFiles(): Flow<List<ImportedFile>> = fileDao.getAllFiles()
    
    suspend fun getAllFilesSuspend(): List<ImportedFile> {
        return withContext(Dispatchers.IO) {
            fileDao.getAllFilesSuspend()
        }
    }
    
    /**
     * Every call loads the full file list; photos are the entries whose isVideo is false.
     */
    suspend fun getAllPhotos(): List<ImportedFile> {
        return withContext(Dispatchers.IO) {
            fileDao.getAllFilesSuspend().filter { !it.isVideo }
        }
    }
    
    suspend fun getAllVideos(): List<ImportedFile> {
        return withContext(Dispatchers.IO) {
            fileDao.getAllFilesSuspend().filter { it.isVideo }
        }
    }
    
    fun getUntaggedFiles(): Flow<List<ImportedFile>> = fileDao.getUntaggedFiles()
    
    fun getFilesByTag(tag: String): Flow<List<ImportedFile>> = fileDao.getFilesByTag(tag)
    
    suspend fun updateFileTags(hash: String, tagNames: String) {
        return withContext(Dispatchers.IO) {
            // An unknown hash is a silent no-op. copy() keeps every other field and changes only
            // tags. The file-tag link rows are not touched here.
            val file = fileDao.getByHash(hash) ?: return@withContext
            val updatedFile = file.copy(tags = tagNames)
            fileDao.insert(updatedFile)
        }
    }
    
    suspend fun update(file: ImportedFile) {
        return withContext(Dispatchers.IO) {
            database.fileDao().update(file)
        }
    }
    
    /**
     * One link delete runs per stored file; link rows whose hash matches no stored file are not
     * removed by this loop.
     */
    suspend fun deleteAll() {
        return withContext(Dispatchers.IO) {
            // 先清理所有标签关联
            val allFiles = fileDao.getAllFilesSuspend()
            for (file in allFiles) {
                fileTagDao.deleteByFileHash(file.hash)
            }
            // 然后删除所有文件
            fileDao.deleteAll()
        }
    }
    
    suspend fun getAllFileHashes(): List<String> {
        return withContext(Dispatchers.IO) {
            database.fileDao().getAllFileHashes()
        }
    }

    suspend fun getAllFilesForSync(): List<ImportedFile> {
        return withContext(Dispatchers.IO) {
            val files = database.fileDao().getAllFilesSuspend()
            // Logs only the count, not the file contents.
            DebugLogger.log("FileRepository", "getAllFilesForSync: 返回 ${files.size} 个文件")
            files
        }
    }

    suspend fun getFileCount(): Int {
        return withContext(Dispatchers.IO) {
            database.fileDao().getFileCount()
        }
    }

    suspend fun getLastUpdateTime(): Long {
        return withContext(Dispatchers.IO) {
            // A null from the DAO becomes 0L.
            database.fileDao().getLastUpdateTime() ?: 0L
        }
    }
}
