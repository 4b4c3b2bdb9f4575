package com.galranix.app.data.model

import java.io.Serializable

/**
 * Data class representing USB device information
 */
data class UsbDeviceInfo(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val serialNumber: String?,
    val totalSpace: Long,
    val freeSpace: Long,
    val usedSpace: Long,
    val fileSystemType: String
) : Serializable {

    /**
     * Get total space in a human-readable format
     */
    fun getTotalSpaceHuman(): String = formatSize(totalSpace)

    /**
     * Get free space in a human-readable format
     */
    fun getFreeSpaceHuman(): String = formatSize(freeSpace)

    /**
     * Get used space in a human-readable format
     */
    fun getUsedSpaceHuman(): String = formatSize(usedSpace)

    /**
     * Get the usage percentage
     */
    fun getUsedPercentage(): Int {
        // Guards division by zero; a zero or negative total reports 0%.
        if (totalSpace <= 0) return 0
        // Truncates rather than rounds, so 999 used of 1000 gives 99.
        return ((usedSpace.toDouble() / totalSpace.toDouble()) * 100).toInt()
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB". Negative sizes land in the byte branch, and the
     * decimal separator follows the default locale.
     */
    private fun formatSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> String.format("%.1f KB", size / 1024.0)
            size < 1024 * 1024 * 1024 -> String.format("%.1f MB", size / (1024.0 * 1024.0))
            else -> String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0))
        }
    }
}
