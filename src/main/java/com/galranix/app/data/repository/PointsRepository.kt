/*
 * Keeps a per-user points ledger in the app database: each award inserts a history record holding
 * the new balance, then adds the points to a per-user summary row. The award methods run on the IO
 * dispatcher and first check a rule: a duplicate related id for file actions, a daily cap for
 * shares. If the rule blocks the award they return false. Otherwise they read the current total,
 * insert the record, update the summary and return true. The summary's daily count restarts
 * whenever its stored date string differs from today's.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.PointsRecordEntity
import com.galranix.app.data.entity.PointsSummaryEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class PointsRepository(private val context: Context) {

    private val database = AppDatabase.getInstance(context)
    private val pointsRecordDao = database.pointsRecordDao()
    private val pointsSummaryDao = database.pointsSummaryDao()

    companion object {
        const val ACTION_IMPORT = "import"
        const val ACTION_DAILY_LOGIN = "daily_login"
        const val ACTION_SHARE = "share"
        const val ACTION_INVITE = "invite"
        const val ACTION_PRESET_TAG = "preset_tag"

        // Point amounts per action; each award adds its amount to the record's afterPoints and to
        // the summary's totals.
        const val POINTS_IMPORT = 1
        const val POINTS_DAILY_LOGIN = 2
        const val POINTS_SHARE = 1
        const val POINTS_INVITE = 10
        const val POINTS_PRESET_TAG = 1

        // Cap on share awards per local calendar day; addSharePoints refuses once this many share
        // records fall in today's range.
        const val MAX_DAILY_SHARE = 3
    }

    suspend fun addImportPoints(openId: String, unionId: String, fileHash: String): Boolean {
        return withContext(Dispatchers.IO) {
            // A record with the same user, action and file hash blocks the award, so each file
            // earns import points once per user.
            val existing = pointsRecordDao.getRecordByActionAndRelatedId(openId, ACTION_IMPORT, fileHash)
            if (existing != null) {
                return@withContext false
            }

            // The total is read before the summary update, so afterPoints is the new balance, e.g.
            // total 5 gives afterPoints 6 and a summary total of 6.
            val totalPoints = getTotalPoints(openId)
            val newRecord = PointsRecordEntity(
                openId = openId,
                unionId = unionId,
                actionType = ACTION_IMPORT,
                points = POINTS_IMPORT,
                afterPoints = totalPoints + POINTS_IMPORT,
                relatedId = fileHash,
                description = "导入照片获得积分"
            )
            pointsRecordDao.insert(newRecord)
            // The record is inserted before the summary changes; getTotalPoints reads only the
            // summary.
            updatePointsSummary(openId, unionId, POINTS_IMPORT)
            true
        }
    }

    suspend fun addPresetTagPoints(openId: String, unionId: String, fileHash: String): Boolean {
        return withContext(Dispatchers.IO) {
            // The suffix keeps this related id distinct from the bare hash used by import records,
            // so one file can earn both awards.
            val presetTagRelatedId = "${fileHash}_preset_tag"
            val existing = pointsRecordDao.getRecordByActionAndRelatedId(openId, ACTION_PRESET_TAG, presetTagRelatedId)
            if (existing != null) {
                return@withContext false
            }

            val totalPoints = getTotalPoints(openId)
            val newRecord = PointsRecordEntity(
                openId = openId,
                unionId = unionId,
                actionType = ACTION_PRESET_TAG,
                points = POINTS_PRESET_TAG,
                afterPoints = totalPoints + POINTS_PRESET_TAG,
                relatedId = presetTagRelatedId,
                description = "使用快捷入口标签获得积分"
            )
            pointsRecordDao.insert(newRecord)
            updatePointsSummary(openId, unionId, POINTS_PRESET_TAG)
            true
        }
    }

    suspend fun addSharePoints(openId: String, unionId: String): Boolean {
        return withContext(Dispatchers.IO) {
            val todayStart = getTodayStartTime()
            val todayEnd = getTodayEndTime()
            // Counts share records between local midnight and the last millisecond of today.
            val count = pointsRecordDao.getActionCountInTimeRange(openId, ACTION_SHARE, todayStart, todayEnd)

            // With a cap of 3, a count of 2 still allows a fourth attempt to succeed as the third
            // award; a count of 3 returns false.
            if (count >= MAX_DAILY_SHARE) {
                return@withContext false
            }

            val totalPoints = getTotalPoints(openId)
            val newRecord = PointsRecordEntity(
                openId = openId,
                unionId = unionId,
                actionType = ACTION_SHARE,
                points = POINTS_SHARE,
                afterPoints = totalPoints + POINTS_SHARE,
                description = "分享照片获得积分"
            )
            pointsRecordDao.insert(newRecord)
            updatePointsSummary(openId, unionId, POINTS_SHARE)
            true
        }
    }

    suspend fun getTotalPoints(openId: String): Int {
        return withContext(Dispatchers.IO) {
            val summary = pointsSummaryDao.getSummarySuspend(openId)
            // A user with no summary row has 0 points.
            summary?.totalPoints ?: 0
        }
    }

    suspend fun getTodayPoints(openId: String): Int {
        return withContext(Dispatchers.IO) {
            val summary = pointsSummaryDao.getSummarySuspend(openId)
            val today = getCurrentDate()
            // A summary last written on an earlier date reports 0, because its stored todayPoints
            // is only reset on the next award.
            if (summary?.lastUpdateDate == today) {
                summary.todayPoints
            } else {
                0
            }
        }
    }

    fun getPointsRecords(openId: String): Flow<List<PointsRecordEntity>> {
        return pointsRecordDao.getRecentRecords(openId)
    }

    /**
     * Not wrapped in withContext itself; it runs inside the callers' IO context.
     */
    private suspend fun updatePointsSummary(openId: String, unionId: String, points: Int) {
        val today = getCurrentDate()
        var summary = pointsSummaryDao.getSummarySuspend(openId)

        if (summary == null) {
            summary = PointsSummaryEntity(
                openId = openId,
                unionId = unionId,
                totalPoints = points,
                todayPoints = points,
                lastUpdateDate = today
            )
            pointsSummaryDao.insert(summary)
        } else {
            val newTotal = summary.totalPoints + points
            // Example: stored date is yesterday with todayPoints 4; an award of 1 sets todayPoints
            // to 1 and raises the total by 1.
            val newTodayPoints = if (summary.lastUpdateDate == today) {
                summary.todayPoints + points
            } else {
                points
            }
            pointsSummaryDao.updateSummary(openId, newTotal, newTodayPoints, today)
        }
    }

    private fun getCurrentDate(): String {
        // The result is compared by string equality with lastUpdateDate, so it must keep the same
        // pattern as the stored dates.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Start of today in the default time zone, as epoch milliseconds.
     */
    private fun getTodayStartTime(): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Last millisecond of today, so the share range covers the whole day inclusively.
     */
    private fun getTodayEndTime(): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.timeInMillis
    }
}
