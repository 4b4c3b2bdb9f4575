package com.galranix.app.ui.login

// 空实现
internal suspend fun exchangeCodeNoopBlock() {}
