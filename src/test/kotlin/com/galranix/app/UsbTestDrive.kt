/*
 * Simulates plugging in and removing a USB mass-storage device for tests. attach points the
 * libaums.drive.dir and libaums.drive.fs properties at a host folder and a file system name,
 * builds a UsbDevice by setting its private fields, and registers it with Robolectric's
 * UsbManager, optionally without permission. detach undoes both steps. Calls must pair, since the
 * properties are process-wide.
 */
package com.galranix.app

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The host's part of a USB drive: a mass-storage UsbDevice attached through Robolectric's UsbManager,
 * and a folder on this machine as its content (read by the libaums stand-in in stubs/libaums).
 */
object UsbTestDrive {
    /**
     * A getter, so each use reads the service of the current application.
     */
    private val usbManager get() =
        RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    fun attach(folder: File, fileSystem: String = "FAT32", permission: Boolean = true): UsbDevice {
        // mkdirs does nothing to an existing folder, so attach can reuse one.
        folder.mkdirs()
        System.setProperty("libaums.drive.dir", folder.absolutePath)
        System.setProperty("libaums.drive.fs", fileSystem)
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002")
        ReflectionHelpers.setField(device, "mVendorId", 0x0781)
        ReflectionHelpers.setField(device, "mProductId", 0x5567)
        ReflectionHelpers.setField(device, "mClass", UsbConstants.USB_CLASS_MASS_STORAGE)
        // Set so the device's configuration list is empty rather than null.
        ReflectionHelpers.setField(device, "mConfigurations", arrayOf<UsbConfiguration>())
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
        return device
    }

    fun detach(device: UsbDevice) {
        shadowOf(usbManager).removeUsbDevice(device)
        System.clearProperty("libaums.drive.dir")
        System.clearProperty("libaums.drive.fs")
    }
}
