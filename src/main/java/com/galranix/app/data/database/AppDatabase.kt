/*
 * Defines the app's single Room database of thirteen entity tables, with one DAO accessor per
 * table; callers reach the DAOs through the shared instance from getInstance. The schema is
 * version 6 and no schema file is exported. The builder adds no migrations but enables
 * fallbackToDestructiveMigration, so opening a file written under another version drops and
 * recreates every table, losing users, files, points and sync data.
 */
package com.galranix.app.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galranix.app.data.dao.DailyTaskDao
import com.galranix.app.data.dao.FileDao
import com.galranix.app.data.dao.FileTagDao
import com.galranix.app.data.dao.LoginRecordDao
import com.galranix.app.data.dao.MissingFileDao
import com.galranix.app.data.dao.PointsRecordDao
import com.galranix.app.data.dao.PointsSummaryDao
import com.galranix.app.data.dao.PrivacyAgreementDao
import com.galranix.app.data.dao.QuickEntryDao
import com.galranix.app.data.dao.SyncConfigDao
import com.galranix.app.data.dao.SyncRecordDao
import com.galranix.app.data.dao.TagDao
import com.galranix.app.data.dao.UserDao
import com.galranix.app.data.entity.DailyTaskEntity
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.entity.FileTagEntity
import com.galranix.app.data.entity.LoginRecordEntity
import com.galranix.app.data.entity.MissingFileEntity
import com.galranix.app.data.entity.PointsRecordEntity
import com.galranix.app.data.entity.PointsSummaryEntity
import com.galranix.app.data.entity.PrivacyAgreementEntity
import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.data.entity.SyncConfigEntity
import com.galranix.app.data.entity.SyncRecordEntity
import com.galranix.app.data.entity.TagEntity
import com.galranix.app.data.entity.UserEntity

/**
 * Changing any listed entity needs a version bump, and with destructive fallback that bump wipes
 * existing data on upgrade.
 */
@Database(
    entities = [
        UserEntity::class,
        ImportedFile::class,
        TagEntity::class,
        FileTagEntity::class,
        LoginRecordEntity::class,
        QuickEntryEntity::class,
        DailyTaskEntity::class,
        PointsRecordEntity::class,
        PointsSummaryEntity::class,
        SyncConfigEntity::class,
        SyncRecordEntity::class,
        MissingFileEntity::class,
        PrivacyAgreementEntity::class
    ],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun fileDao(): FileDao
    abstract fun tagDao(): TagDao
    abstract fun fileTagDao(): FileTagDao
    abstract fun loginRecordDao(): LoginRecordDao
    abstract fun quickEntryDao(): QuickEntryDao
    abstract fun dailyTaskDao(): DailyTaskDao
    abstract fun pointsRecordDao(): PointsRecordDao
    abstract fun pointsSummaryDao(): PointsSummaryDao
    abstract fun syncConfigDao(): SyncConfigDao
    abstract fun syncRecordDao(): SyncRecordDao
    abstract fun missingFileDao(): MissingFileDao
    abstract fun privacyAgreementDao(): PrivacyAgreementDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses double-checked locking: the fast path reads INSTANCE without locking, and only the
         * first callers contend for the lock to build it.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built the instance while this one waited for the lock
                INSTANCE?.let { return it }
                // The application context is passed so that the process-wide singleton never holds
                // an Activity or other short-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "galranix_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                // The instance is stored before returning, so later callers take the fast path.
                INSTANCE = instance
                instance
            }
        }
    }
}
