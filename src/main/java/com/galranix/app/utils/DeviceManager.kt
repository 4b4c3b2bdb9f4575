/*
 * Keeps two lazily created per-install values in a private SharedPreferences file: a random UUID
 * device ID and the first launch time. Each getter reads its key and, if the key is absent,
 * creates the value and saves it with apply. Later calls then return the same value until clear
 * wipes the file.
 */
package com.galranix.app.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * 设备ID管理器
 * 管理设备唯一标识和首次启动时间
 */
object DeviceManager {
    
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"
    private const val PREF_NAME = "device_prefs"
    
    /**
     * 获取设备唯一ID
     * 首次调用时自动生成并保存
     */
    fun getDeviceId(context: Context): String {
        val prefs = getPreferences(context)
        var deviceId = prefs.getString(KEY_DEVICE_UUID, null)
        
        if (deviceId == null) {
            deviceId = generateDeviceId()
            prefs.edit().putString(KEY_DEVICE_UUID, deviceId).apply()
        }
        
        return deviceId
    }
    
    /**
     * 生成设备ID
     * 使用随机 UUID
     */
    fun generateDeviceId(): String {
        // A random UUID string of 36 characters, hyphens included; nothing ties it to the
        // hardware, so after clear a different one is generated.
        return UUID.randomUUID().toString()
    }
    
    /**
     * 获取首次启动时间
     * 首次调用时记录当前时间
     */
    fun getFirstLaunchTime(context: Context): Long {
        val prefs = getPreferences(context)
        var firstLaunchTime = prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0)
        
        // 0 stands for "not recorded" because it is the default returned when the key is missing.
        if (firstLaunchTime == 0L) {
            firstLaunchTime = System.currentTimeMillis()
            prefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, firstLaunchTime).apply()
        }
        
        return firstLaunchTime
    }
    
    /**
     * 清除设备数据
     */
    fun clear(context: Context) {
        // Removes both keys, so the next getDeviceId and getFirstLaunchTime calls create fresh
        // values.
        getPreferences(context).edit().clear().apply()
    }
    
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
