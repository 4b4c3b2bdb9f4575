/*
 * Seeds first-run data: one preset tag, the default quick entries and a points summary row keyed
 * "default". initDataAsync runs the work on a new thread. initDataSync blocks its caller until the
 * three steps finish in order on Dispatchers.IO. Each step catches and logs its own exception, so
 * one failure does not stop the later steps. The tag and summary steps insert only when nothing
 * exists yet, so repeating them adds no rows.
 */
package com.galranix.app.data.database

import android.content.Context
import android.util.Log
import com.galranix.app.data.entity.PointsSummaryEntity
import com.galranix.app.data.entity.TagEntity
import com.galranix.app.data.repository.QuickEntryRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object DatabasePrepopulate {
    private const val TAG = "DatabasePrepopulate"
    
    /**
     * Inserted only when the tags table holds no rows at all.
     */
    private val presetTags = listOf(
        TagEntity(name = "隐私", color = "#54A0FF", isPreset = true)
    )
    
    fun initDataAsync(context: Context) {
        // A plain thread lets the caller return at once; failures surface only in the log.
        Thread {
            try {
                initDataSync(context)
                Log.d(TAG, "数据库预置数据初始化完成")
            } catch (e: Exception) {
                Log.e(TAG, "数据库预置数据初始化失败: ${e.message}", e)
            }
        }.start()
    }
    
    fun initDataSync(context: Context) {
        val database = AppDatabase.getInstance(context)
        // runBlocking holds the calling thread until all three steps complete.
        runBlocking(Dispatchers.IO) {
            initTags(database)
            initQuickEntries(context)
            initPointsSummary(database)
        }
    }
    
    private suspend fun initTags(database: AppDatabase) {
        try {
            val existingTags = database.tagDao().getAllTagsSuspend()
            // If the user has deleted the preset tag but kept other tags, it is not added again.
            if (existingTags.isEmpty()) {
                database.tagDao().insertAll(presetTags)
                Log.d(TAG, "已插入 ${presetTags.size} 个预设标签")
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化标签失败: ${e.message}", e)
        }
    }
    
    private suspend fun initQuickEntries(context: Context) {
        try {
            // 与首页共用同一套默认入口（8 个位置）
            QuickEntryRepository(context).initDefaultEntries()
        } catch (e: Exception) {
            Log.e(TAG, "初始化快捷入口失败: ${e.message}", e)
        }
    }
    
    /**
     * The row keyed "default" is created once and then left alone. Its lastUpdateDate is set to the
     * day of creation.
     */
    private suspend fun initPointsSummary(database: AppDatabase) {
        try {
            val existingSummary = database.pointsSummaryDao().getSummarySuspend("default")
            if (existingSummary == null) {
                val defaultSummary = PointsSummaryEntity(
                    openId = "default",
                    unionId = "default",
                    lastUpdateDate = getCurrentDate()
                )
                database.pointsSummaryDao().insert(defaultSummary)
                Log.d(TAG, "已创建默认积分汇总")
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化积分汇总失败: ${e.message}", e)
        }
    }

    private fun getCurrentDate(): String {
        // Builds a new formatter on each call, in the same yyyy-MM-dd pattern that Converters uses
        // for string dates.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date())
    }
}
