/*
 * Room row recording one login with user ids, tokens, expiry and optional IP and device details.
 */
package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * loginTime defaults to epoch milliseconds when the object is built.
 */
@Entity(tableName = "login_records")
data class LoginRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val openId: String,
    val unionId: String,
    val loginTime: Long = System.currentTimeMillis(),
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val ipAddress: String? = null,
    val deviceInfo: String? = null
)
