/*
 * Room access to privacy_agreement, one row per openId that records consent to the privacy policy
 * and to the user agreement, each with its own flag, version and time. Separate UPDATE methods set
 * one consent or both. Like every UPDATE here, they affect nothing until a row for that openId has
 * been inserted.
 */
package com.galranix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galranix.app.data.entity.PrivacyAgreementEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface PrivacyAgreementDao {

    @Query("SELECT * FROM privacy_agreement WHERE openId = :openId")
    fun getAgreement(openId: String): Flow<PrivacyAgreementEntity?>

    @Query("SELECT * FROM privacy_agreement WHERE openId = :openId")
    suspend fun getAgreementSuspend(openId: String): PrivacyAgreementEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(agreement: PrivacyAgreementEntity)

    @Update
    suspend fun update(agreement: PrivacyAgreementEntity)

    /**
     * Touches only the privacy-policy columns; agreedTime defaults to the current time in
     * milliseconds.
     */
    @Query("UPDATE privacy_agreement SET isAgreed = :agreed, agreedVersion = :version, agreedTime = :agreedTime WHERE openId = :openId")
    suspend fun updatePrivacyPolicyAgreement(openId: String, agreed: Boolean, version: String, agreedTime: Long = System.currentTimeMillis())

    /**
     * Same as the method above, but for the user-agreement columns only.
     */
    @Query("UPDATE privacy_agreement SET isAgreedUserAgreement = :agreed, userAgreementVersion = :version, userAgreementAgreedTime = :agreedTime WHERE openId = :openId")
    suspend fun updateUserAgreementAgreement(openId: String, agreed: Boolean, version: String, agreedTime: Long = System.currentTimeMillis())

    /**
     * Writes the one version and time into both sets of columns, so afterwards both agreements
     * record the same version and time, while the two agreed flags can still differ.
     */
    @Query("UPDATE privacy_agreement SET isAgreed = :privacyAgreed, isAgreedUserAgreement = :userAgreed, agreedVersion = :version, userAgreementVersion = :version, agreedTime = :agreedTime, userAgreementAgreedTime = :agreedTime WHERE openId = :openId")
    suspend fun updateBothAgreements(openId: String, privacyAgreed: Boolean, userAgreed: Boolean, version: String, agreedTime: Long = System.currentTimeMillis())
}
