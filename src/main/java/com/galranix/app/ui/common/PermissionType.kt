package com.galranix.app.ui.common

/**
 * 权限类型枚举
 */
enum class PermissionType {
    /**
     * Adding a value breaks every exhaustive `when` over this type until it handles the new case.
     */
    STORAGE,  // 存储权限
    USB      // USB权限
}
