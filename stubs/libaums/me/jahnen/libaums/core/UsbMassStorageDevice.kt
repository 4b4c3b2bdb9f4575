// Stand-in for the libaums class of the same name, backed by a folder on this machine: the device
// is found through Android's UsbManager, and its content is the folder named by the system property
// "libaums.drive.dir" (file system type from "libaums.drive.fs", default FAT32).
package me.jahnen.libaums.core

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.File
import java.io.IOException
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.partition.Partition

private const val DRIVE_DIR_PROPERTY = "libaums.drive.dir"
private const val DRIVE_FS_PROPERTY = "libaums.drive.fs"

class UsbMassStorageDevice private constructor(
    val usbDevice: UsbDevice,
    private val usbManager: UsbManager
) {
    /** Empty until init() succeeds, and again after close(). */
    var partitions: List<Partition> = emptyList()
        private set

    /**
     * Unlike libaums, no USB transfer happens: after the permission check, the drive is a folder
     * on the host.
     */
    fun init() {
        if (!usbManager.hasPermission(usbDevice)) {
            throw IllegalStateException("Missing permission to access usb device: ${usbDevice.deviceName}")
        }
        val path = System.getProperty(DRIVE_DIR_PROPERTY)
        if (path.isNullOrBlank()) {
            throw IOException("System property $DRIVE_DIR_PROPERTY is not set")
        }
        val dir = File(path).absoluteFile
        if (!dir.isDirectory) {
            throw IOException("Drive folder does not exist: $dir")
        }
        val fsType = System.getProperty(DRIVE_FS_PROPERTY, "FAT32").trim()
        // Only FAT32 can be read; any other type gives a partition without a file system.
        val fileSystem = if (fsType.equals("FAT32", ignoreCase = true)) FileSystem(dir) else null
        partitions = listOf(Partition(fileSystem))
    }

    /**
     * Only clears the partitions, whereas libaums also closes the USB connection.
     */
    fun close() {
        partitions = emptyList()
    }

    override fun equals(other: Any?): Boolean =
        other is UsbMassStorageDevice && other.usbDevice.deviceName == usbDevice.deviceName

    override fun hashCode(): Int = usbDevice.deviceName?.hashCode() ?: 0

    companion object {
        @JvmStatic
        fun getMassStorageDevices(context: Context): Array<UsbMassStorageDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                ?: return emptyArray()
            return usbManager.deviceList.values
                .filter { isMassStorage(it) }
                .sortedBy { it.deviceName }
                .map { UsbMassStorageDevice(it, usbManager) }
                .toTypedArray()
        }

        /**
         * Checks only the class, not the SCSI subclass and bulk-only protocol libaums also
         * requires, and gives one entry per device rather than per interface.
         */
        private fun isMassStorage(device: UsbDevice): Boolean =
            device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
                (0 until device.interfaceCount).any {
                    device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                }
    }
}
