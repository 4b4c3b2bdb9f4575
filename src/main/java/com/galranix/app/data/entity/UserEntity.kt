package com.galranix.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户实体
 * 存储登录后的用户信息
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey
    val openId: String,           // OpenID
    val unionId: String,          // UnionID
    val nickname: String,         // 昵称
    val avatarUrl: String,        // 头像URL
    val sex: Int = 0,             // 性别
    val country: String? = null,  // 国家
    val province: String? = null, // 省份
    val city: String? = null,     // 城市
    val accessToken: String,      // 访问凭证
    val refreshToken: String,     // 刷新凭证
    @ColumnInfo(name = "tokenExpiresIn")
    val expiresIn: Long,          // 凭证过期时间
    val lastLoginTime: Long = System.currentTimeMillis(),  // 登录时间
    val isLoggedIn: Boolean = true,  // 是否已登录
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
