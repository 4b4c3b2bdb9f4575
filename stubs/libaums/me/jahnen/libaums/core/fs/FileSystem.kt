// Stand-in for the libaums class of the same name, backed by a folder on this machine: the drive's
// FAT32 file system is the folder itself, and its sizes are those of the disk holding the folder.
package me.jahnen.libaums.core.fs

import java.io.File

class FileSystem internal constructor(private val dir: File) {
    val rootDirectory: UsbFile = LocalUsbFile(dir, dir)

    val volumeLabel: String
        get() = dir.name

    val capacity: Long
        get() = dir.totalSpace

    val freeSpace: Long
        get() = dir.usableSpace

    val occupiedSpace: Long
        get() = capacity - freeSpace
}
