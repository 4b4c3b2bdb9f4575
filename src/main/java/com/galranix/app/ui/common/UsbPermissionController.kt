/*
 * Runs a USB permission request for the first attached device and publishes the outcome as
 * Compose-observable status. start() checks for attached devices and their permission; when
 * permission is missing it registers a broadcast receiver, calls UsbManager.requestPermission with
 * a PendingIntent broadcast and posts a 20-second timeout on the main handler. A broadcast cancels
 * the timeout and, one second later, rereads hasPermission on the stored device to set SUCCESS or
 * FAILED, while the timeout sets TIMEOUT only if status is still NEED_PERMISSION. retry, cancel,
 * execute and dispose each cancel the timeout and unregister the receiver before restarting,
 * calling back or stopping.
 */
package com.galranix.app.ui.common

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.galranix.app.utils.DebugLogger

/**
 * USB 授权控制器 - 管理 USB 设备授权流程
 */
class UsbPermissionController(
    private val activity: ComponentActivity,
    private val usbManager: UsbManager,
    private val operationType: UsbOperationType,
    private val onReady: () -> Unit,
    private val onCancel: () -> Unit
) {
    
    /**
     * The action string links the PendingIntent broadcast to the receiver's filter; the timeout is
     * 20000 ms, i.e. 20 seconds.
     */
    companion object {
        private const val ACTION_USB_PERMISSION = "com.galranix.app.USB_PERMISSION"
        private const val TIMEOUT_DURATION = 20000L
    }
    
    /**
     * Backed by Compose state, so composables that read status recompose on each change; it starts
     * as CHECKING.
     */
    private val _status = mutableStateOf(UsbPermissionStatus.CHECKING)
    val status: UsbPermissionStatus get() = _status.value
    
    /**
     * Holds the pending timeout so cancelTimeout can remove exactly that callback; it is null when
     * no timeout is pending.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * Timeout and delayed recheck both run on the main looper, the same thread as receiver
     * callbacks registered without a handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The device last passed to requestPermission, which the delayed recheck queries; while it is
     * null the recheck counts as refused.
     */
    private var currentDevice: UsbDevice? = null
    
    private fun writeLog(message: String) {
        DebugLogger.log("UsbPermissionController", message)
    }
    
    /**
     * 开始授权流程
     */
    fun start() {
        writeLog("=== 开始授权流程 ===")
        // Status is reset to CHECKING on every call, so retry starts from the same state as a
        // first run.
        _status.value = UsbPermissionStatus.CHECKING
        checkUsbDevice()
    }
    
    /**
     * 检查 USB 设备状态
     */
    private fun checkUsbDevice() {
        writeLog("检查 USB 设备...")
        
        val devices = getConnectedDevices()
        // With nothing attached, status becomes NEED_PERMISSION with no request and no timer, and
        // it stays there until retry.
        if (devices.isEmpty()) {
            writeLog("未检测到 USB 设备")
            _status.value = UsbPermissionStatus.NEED_PERMISSION
        } else {
            writeLog("检测到 ${devices.size} 个 USB 设备")
            checkPermission()
        }
    }
    
    /**
     * 检查 USB 权限
     */
    private fun checkPermission() {
        // The device list is read again, so a device pulled out after the first check is handled
        // like an empty list; only the first entry of deviceList is used.
        val device = getConnectedDevices().firstOrNull() ?: run {
            writeLog("USB 设备已拔出")
            _status.value = UsbPermissionStatus.NEED_PERMISSION
            return
        }
        
        val hasPermission = usbManager.hasPermission(device)
        writeLog("权限检查结果: hasPermission=$hasPermission")
        
        if (hasPermission) {
            writeLog("已有权限，授权成功")
            // This path sets SUCCESS without calling onReady; the caller gets onReady through
            // execute.
            _status.value = UsbPermissionStatus.SUCCESS
        } else {
            writeLog("无权限，开始请求权限")
            requestPermission(device)
        }
    }
    
    /**
     * 请求 USB 权限
     */
    private fun requestPermission(usbDevice: UsbDevice) {
        writeLog("进入等待授权状态")
        // Setting NEED_PERMISSION here is what lets the timeout runnable act later.
        _status.value = UsbPermissionStatus.NEED_PERMISSION
        
        currentDevice = usbDevice
        
        // 如果已经有权限，立即成功（不延迟）
        if (usbManager.hasPermission(usbDevice)) {
            writeLog("已有权限，直接成功")
            _status.value = UsbPermissionStatus.SUCCESS
            onReady()
            return
        }
        
        // 确保之前的 receiver 已注销
        try {
            // unregisterReceiver throws when the receiver isn't registered; the exception is
            // swallowed so a repeated request never leaves two registrations.
            activity.unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            // 忽略，可能还没注册
        }
        
        // 注册广播接收器
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // Both Android 12+ branches pass RECEIVER_NOT_EXPORTED; only versions below S register
        // without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(permissionReceiver, filter)
        }
        
        // 使用 getBroadcast + FLAG_IMMUTABLE
        val intent = Intent(ACTION_USB_PERMISSION).apply {
            // Setting the package makes the broadcast explicit to this app, so it reaches the
            // not-exported receiver.
            setPackage(activity.packageName)
        }
        // The result is later taken from hasPermission, not from extras on this immutable intent;
        // request code 0 plus the same action yields the same PendingIntent on repeated calls.
        val permissionIntent = PendingIntent.getBroadcast(
            activity, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        
        writeLog("调用 usbManager.requestPermission()")
        // The call returns at once; the user's answer arrives later as the ACTION_USB_PERMISSION
        // broadcast.
        usbManager.requestPermission(usbDevice, permissionIntent)
        writeLog("requestPermission 调用完成")
        
        // 立即开始20秒倒计时
        startTimeout()
        writeLog("等待用户授权，20秒倒计时开始")
    }
    
    /**
     * 开始超时计时
     */
    private fun startTimeout() {
        // The status check makes the runnable do nothing once a broadcast has already moved status
        // to SUCCESS or FAILED.
        timeoutRunnable = Runnable {
            if (_status.value == UsbPermissionStatus.NEED_PERMISSION) {
                writeLog("20秒计时到，没有监听到授权变化")
                cancelTimeout()
                try {
                    activity.unregisterReceiver(permissionReceiver)
                } catch (e: Exception) {
                    // 忽略
                }
                writeLog("授权超时")
                _status.value = UsbPermissionStatus.TIMEOUT
            }
        }
        // The non-null assertion holds because timeoutRunnable was assigned on the line above.
        handler.postDelayed(timeoutRunnable!!, TIMEOUT_DURATION)
    }
    
    /**
     * 取消超时计时
     */
    private fun cancelTimeout() {
        // Clearing the reference makes repeated cancels no-ops.
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        writeLog("关闭20秒计时")
    }
    
    /**
     * 权限广播接收器
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        // The receiver stays registered after a result until retry, cancel, execute or dispose
        // unregisters it.
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                // broadcastGranted is only logged; the outcome is decided by actualGranted below.
                val broadcastGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                writeLog("广播收到权限结果: broadcastGranted=$broadcastGranted")
                
                // 关闭计时器
                cancelTimeout()
                
                // 延迟 1 秒后查询实际权限状态
                handler.postDelayed({
                    // For example, if the user taps allow, hasPermission returns true after the
                    // 1000 ms delay and status becomes SUCCESS; a denial or a null device gives
                    // FAILED.
                    val actualGranted = currentDevice?.let { usbManager.hasPermission(it) } ?: false
                    writeLog("延迟查询实际权限状态: actualGranted=$actualGranted")
                    
                    if (actualGranted) {
                        writeLog("用户授予了权限")
                        _status.value = UsbPermissionStatus.SUCCESS
                    } else {
                        writeLog("用户拒绝了权限")
                        _status.value = UsbPermissionStatus.FAILED
                    }
                }, 1000)
            }
        }
    }
    
    /**
     * 获取已连接的 USB 设备列表
     */
    private fun getConnectedDevices(): List<UsbDevice> {
        // deviceList is a map keyed by device name; its values are copied into a list in map
        // order.
        return usbManager.deviceList.values.toList()
    }
    
    /**
     * 再次授权 - 释放 receiver，重新执行授权流程
     */
    fun retry() {
        writeLog("用户点击「再次授权」")
        // The timer and receiver are released before start() runs, so the new attempt registers
        // afresh.
        cancelTimeout()
        // 释放 receiver
        try {
            activity.unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            // 忽略
        }
        // 重新执行授权流程
        start()
    }
    
    /**
     * 取消操作
     */
    fun cancel() {
        writeLog("用户点击「取消」")
        cancelTimeout()
        try {
            activity.unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            // 忽略
        }
        // onCancel runs only after cleanup, so the owner can tear down without a pending timeout
        // firing.
        onCancel()
    }
    
    /**
     * 执行操作 - 成功后回调
     */
    fun execute() {
        writeLog("用户点击「${getButtonText()}」")
        cancelTimeout()
        try {
            activity.unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            // 忽略
        }
        // Status is left as it is; onReady only signals that the chosen operation may begin.
        onReady()
    }
    
    /**
     * 获取按钮文字
     */
    fun getButtonText(): String {
        // The when covers all three operation types, one label each.
        return when (operationType) {
            UsbOperationType.SCAN -> "开始扫描"
            UsbOperationType.BACKUP -> "开始备份"
            UsbOperationType.RESTORE -> "开始恢复"
        }
    }
    
    /**
     * 清理资源
     */
    fun dispose() {
        writeLog("清理资源")
        // Performs the same cleanup as cancel but invokes no callback.
        cancelTimeout()
        try {
            activity.unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            // 忽略
        }
    }
}
