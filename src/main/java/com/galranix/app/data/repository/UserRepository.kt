/*
 * Wraps the user DAO from AppDatabase in suspend functions that switch to Dispatchers.IO and catch
 * every Exception, printing it instead of rethrowing. saveUser looks the user up by openId and
 * then inserts either an updated copy of that row or a new entity. isLoggedIn builds on
 * getCurrentUser, so a read failure anywhere reads as logged out.
 */
package com.galranix.app.data.repository

import android.content.Context
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.UserEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository(private val context: Context) {

    private val database = AppDatabase.getInstance(context)

    suspend fun getCurrentUser(): UserEntity? = withContext(Dispatchers.IO) {
        try {
            database.userDao().getCurrentUser()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun saveUser(
        openId: String,
        unionId: String,
        nickname: String,
        avatarUrl: String,
        accessToken: String = "",
        refreshToken: String = "",
        expiresIn: Long = 0
    ): Unit = withContext(Dispatchers.IO) {
        try {
            // Whether a row for this openId already exists decides between updating and creating.
            val existingUser = database.userDao().getUserSuspend(openId)
            
            val user = if (existingUser != null) {
                // The copy keeps the stored unionId and any unlisted fields, so the unionId
                // argument only matters for new users.
                existingUser.copy(
                    nickname = nickname,
                    avatarUrl = avatarUrl,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresIn = expiresIn,
                    lastLoginTime = System.currentTimeMillis(),
                    isLoggedIn = true,
                    updatedAt = System.currentTimeMillis()
                )
            } else {
                // updatedAt is not passed here, so a new row gets UserEntity's own default for it.
                UserEntity(
                    openId = openId,
                    unionId = unionId,
                    nickname = nickname,
                    avatarUrl = avatarUrl,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresIn = expiresIn,
                    lastLoginTime = System.currentTimeMillis(),
                    isLoggedIn = true
                )
            }
            
            database.userDao().insert(user)
        } catch (e: Exception) {
            // Failures are only printed, so callers cannot tell that a save did not happen.
            e.printStackTrace()
        }
    }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        try {
            database.userDao().logoutAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun isLoggedIn(): Boolean = withContext(Dispatchers.IO) {
        try {
            // getCurrentUser already turns errors into null, so a DAO failure returns false here.
            getCurrentUser() != null
        } catch (e: Exception) {
            false
        }
    }
}
