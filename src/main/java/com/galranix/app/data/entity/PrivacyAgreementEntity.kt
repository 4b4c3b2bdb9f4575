package com.galranix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户对隐私政策和用户协议的同意记录
 */
@Entity(tableName = "privacy_agreement")
data class PrivacyAgreementEntity(
    @PrimaryKey
    val openId: String,
    val isAgreed: Boolean = false,
    val agreedVersion: String? = null,
    val agreedTime: Long = 0,
    val isAgreedUserAgreement: Boolean = false,
    val userAgreementVersion: String? = null,
    val userAgreementAgreedTime: Long = 0
)
