/*
 * Decides when to nudge the user to back up photos. It keeps four values in SharedPreferences:
 * last backup time, last reminder time, photo count at that reminder, and an opt-out flag. init
 * must run first; until then prefs is null, and every method returns 0 or false or does nothing.
 * shouldRemind only reads this state. shouldRemindBackup also calls recordReminded when it decides
 * to remind, which restarts the one-day throttle and the photo baseline.
 */
package com.galranix.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.galranix.app.data.getPhotoCount

/**
 * 备份提醒管理器
 * 管理备份提醒的逻辑和状态
 */
object BackupReminderManager {
    
    private const val PREFS_NAME = "backup_reminder_prefs"
    private const val KEY_LAST_BACKUP_TIME = "last_backup_time"
    private const val KEY_NEVER_REMIND = "never_remind"
    private const val KEY_LAST_REMIND_TIME = "last_remind_time"
    private const val KEY_PHOTO_COUNT_AT_LAST_REMIND = "photo_count_at_last_remind"
    
    private const val REMIND_INTERVAL_DAYS = 7  // 距上次备份7天后提醒
    private const val PHOTO_INCREMENT_THRESHOLD = 10  // 照片增加10张后提醒
    
    private var prefs: SharedPreferences? = null
    
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 标记备份完成
     */
    fun recordBackupComplete() {
        val prefs = this.prefs ?: return
        prefs.edit().putLong(KEY_LAST_BACKUP_TIME, System.currentTimeMillis()).apply()
    }
    
    /**
     * 是否应该提醒备份
     * @return 0: 不提醒, 1: 快速提醒, 2: 详细引导
     */
    fun shouldRemind(currentPhotoCount: Int): Int {
        val prefs = this.prefs ?: return 0
        
        // 用户选择了永不提醒
        if (prefs.getBoolean(KEY_NEVER_REMIND, false)) {
            return 0
        }
        
        val lastBackupTime = prefs.getLong(KEY_LAST_BACKUP_TIME, 0L)
        val lastRemindTime = prefs.getLong(KEY_LAST_REMIND_TIME, 0L)
        val photoCountAtLastRemind = prefs.getInt(KEY_PHOTO_COUNT_AT_LAST_REMIND, 0)
        val now = System.currentTimeMillis()
        
        // 节流：距上次提醒至少一天
        val canRemind = now - lastRemindTime >= 24 * 60 * 60 * 1000
        
        // 1. 还没有照片
        if (currentPhotoCount == 0 && canRemind) {
            return 2
        }
        if (currentPhotoCount == 0) {
            return 0
        }
        
        // 2. 从未备份
        if (lastBackupTime == 0L && canRemind) {
            return 1
        }
        
        // 3. 7天+未备份
        if ((now - lastBackupTime) / (24 * 60 * 60 * 1000) >= REMIND_INTERVAL_DAYS && canRemind) {
            return 1
        }
        
        // 4. 照片增加10张以上
        if (currentPhotoCount - photoCountAtLastRemind >= PHOTO_INCREMENT_THRESHOLD) {
            return 1
        }
        
        return 0
    }
    
    /**
     * 按本地照片数判断是否提醒备份；提醒时记下本次提醒
     */
    suspend fun shouldRemindBackup(unionId: String, context: Context): Boolean {
        val photoCount = getPhotoCount(context)
        // Levels 1 and 2 are treated alike here; only 0 means no reminder.
        val remind = shouldRemind(photoCount) != 0
        if (remind) recordReminded(photoCount)
        return remind
    }

    /**
     * 记录本次提醒
     */
    fun recordReminded(currentPhotoCount: Int) {
        val prefs = this.prefs ?: return
        prefs.edit()
            .putLong(KEY_LAST_REMIND_TIME, System.currentTimeMillis())
            .putInt(KEY_PHOTO_COUNT_AT_LAST_REMIND, currentPhotoCount)
            .apply()
    }
    
    fun isNeverRemind(): Boolean = prefs?.getBoolean(KEY_NEVER_REMIND, false) ?: false

    /**
     * 设置永不提醒
     */
    fun setNeverRemind(never: Boolean) {
        val prefs = this.prefs ?: return
        prefs.edit().putBoolean(KEY_NEVER_REMIND, never).apply()
    }
}
