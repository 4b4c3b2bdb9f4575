/*
 * Declares the Room queries for the users table, finding a row by openId, by unionId, by the
 * isLoggedIn flag or by the latest lastLoginTime. Writes either replace the whole entity or run
 * targeted UPDATE statements that change only the token, profile or login-flag columns, so callers
 * need not load the row first.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galranix.app.data.entity.UserEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    /**
     * On a key conflict SQLite deletes the old row and inserts this one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserEntity)

    @Update
    suspend fun update(user: UserEntity)

    @Delete
    suspend fun delete(user: UserEntity)

    /**
     * Room re-runs this query whenever the users table changes and emits null while no row
     * matches.
     */
    @Query("SELECT * FROM users WHERE openId = :openId")
    fun getUser(openId: String): Flow<UserEntity?>

    @Query("SELECT * FROM users WHERE openId = :openId")
    suspend fun getUserSuspend(openId: String): UserEntity?

    @Query("SELECT * FROM users WHERE unionId = :unionId")
    suspend fun getUserByUnionId(unionId: String): UserEntity?

    @Query("SELECT * FROM users WHERE isLoggedIn = 1 LIMIT 1")
    suspend fun getCurrentUser(): UserEntity?

    @Query("SELECT * FROM users ORDER BY lastLoginTime DESC LIMIT 1")
    suspend fun getLastLoginUser(): UserEntity?

    @Query("DELETE FROM users WHERE openId = :openId")
    suspend fun deleteByOpenId(openId: String)

    /**
     * Only the flag is cleared; the row and its tokens stay stored.
     */
    @Query("UPDATE users SET isLoggedIn = 0 WHERE openId = :openId")
    suspend fun logout(openId: String)

    @Query("UPDATE users SET isLoggedIn = 0")
    suspend fun logoutAll()

    @Query("SELECT COUNT(*) FROM users")
    suspend fun getUserCount(): Int

    /**
     * loginTime defaults to the moment of the call; an unknown openId updates zero rows without
     * error.
     */
    @Query("UPDATE users SET accessToken = :accessToken, refreshToken = :refreshToken, tokenExpiresIn = :expiresIn, lastLoginTime = :loginTime WHERE openId = :openId")
    suspend fun updateTokens(openId: String, accessToken: String, refreshToken: String, expiresIn: Long, loginTime: Long = System.currentTimeMillis())

    @Query("UPDATE users SET nickname = :nickname, avatarUrl = :avatarUrl, updatedAt = :updatedAt WHERE openId = :openId")
    suspend fun updateUserInfo(openId: String, nickname: String, avatarUrl: String, updatedAt: Long = System.currentTimeMillis())
}
