/*
 * Turns Android's callback-based USB permission request into a suspend call that returns whether
 * the user granted access. hasPermission only queries UsbManager. requestPermission registers a
 * one-shot broadcast receiver, asks UsbManager to show the prompt with a PendingIntent aimed at
 * that receiver, and suspends until the result arrives or the coroutine is cancelled. The receiver
 * and the cancellation handler both try to unregister the same receiver, so whichever runs second
 * has its error swallowed.
 */
package com.galranix.app.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * USB 权限管理器
 * 封装 Android USB 权限请求流程
 */
class UsbPermissionHelper(
    private val activity: AppCompatActivity
) {
    
    companion object {
        private const val TAG = "UsbPermissionHelper"
        /**
         * The PendingIntent's Intent and the IntentFilter both use this action string; if they
         * differed, the result would never reach the receiver and the coroutine would stay
         * suspended.
         */
        private const val ACTION_USB_PERMISSION = "com.galranix.app.USB_PERMISSION"
    }
    
    private val usbManager = activity.getSystemService(android.content.Context.USB_SERVICE) as UsbManager
    
    /**
     * 检查是否已有权限
     * @param device USB 设备
     * @return 是否已授权
     */
    fun hasPermission(device: UsbDevice): Boolean {
        // Only reads the current grant and never prompts; call requestPermission when this returns
        // false.
        val result = usbManager.hasPermission(device)
        Log.d(TAG, "hasPermission: device=${device.deviceName}, result=$result")
        return result
    }
    
    /**
     * 请求 USB 权限
     * @param device USB 设备
     * @return 是否授权成功
     */
    suspend fun requestPermission(device: UsbDevice): Boolean {
        Log.d(TAG, "requestPermission: 开始请求权限, device=${device.deviceName}")
        // The continuation is resumed only from the receiver, so the caller waits until the user
        // answers or the calling coroutine is cancelled.
        return suspendCancellableCoroutine { continuation ->
            // 创建 PendingIntent：系统要往里填 EXTRA_PERMISSION_GRANTED，所以 Android 12 起须为
            // mutable，且 mutable 的 Intent 须指明本应用包名
            val permissionIntent = PendingIntent.getBroadcast(
                activity,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            
            // 注册广播接收器
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast with any other action is ignored and leaves the receiver
                    // registered.
                    if (ACTION_USB_PERMISSION == intent.action) {
                        val granted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED,
                            false
                        )
                        Log.d(TAG, "权限请求结果: granted=$granted")
                        // 安全注销 receiver（忽略重复注销异常）
                        try {
                            // Unregistering here makes the receiver one-shot; the catch covers the
                            // case where the cancellation handler already removed it.
                            activity.unregisterReceiver(this)
                        } catch (e: IllegalArgumentException) {
                            // Receiver 已被注销，忽略
                            Log.d(TAG, "Receiver already unregistered")
                        }
                        // After cancellation the continuation is no longer active, so a late
                        // result is dropped instead of resuming a finished continuation.
                        if (continuation.isActive) {
                            continuation.resume(granted)
                        }
                    }
                }
            }
            
            // 注册接收器
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            // The receiver is registered before requestPermission is called, so it is already
            // listening when the result is sent. From Android 12 it is registered as not exported,
            // so broadcasts from other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                activity.registerReceiver(receiver, filter)
            }

            // 请求权限
            usbManager.requestPermission(device, permissionIntent)
            
            // 协程取消时注销接收器
            continuation.invokeOnCancellation {
                Log.d(TAG, "requestPermission: 协程被取消")
                try {
                    // Any exception is ignored here, including the one raised when onReceive has
                    // already unregistered the receiver.
                    activity.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    // Receiver 可能已被注销，忽略
                }
            }
        }
    }
}
