package com.galranix.app.usb

import me.jahnen.libaums.core.UsbMassStorageDevice

/**
 * 请求目标设备的 USB 访问权限
 */
internal suspend fun OtgManager.requestUsbPermission(targetDevice: UsbMassStorageDevice): Boolean {
    // Permission is requested for the underlying Android UsbDevice, not the storage wrapper.
    return permissionHelper.requestPermission(targetDevice.usbDevice)
}
