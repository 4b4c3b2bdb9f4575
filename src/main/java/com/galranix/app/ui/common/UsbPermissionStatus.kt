package com.galranix.app.ui.common

/**
 * USB 授权状态
 */
enum class UsbPermissionStatus {
    /**
     * Initial value, set again on every start().
     */
    CHECKING,           // 正在检测 USB 设备
    NEED_PERMISSION,   // 请选择设备/授权中
    SUCCESS,           // 授权成功
    FAILED,            // 授权失败（用户拒绝）
    /**
     * Set only if the status is still NEED_PERMISSION when the 20-second timer fires.
     */
    TIMEOUT            // 授权超时（20秒无变化）
}
