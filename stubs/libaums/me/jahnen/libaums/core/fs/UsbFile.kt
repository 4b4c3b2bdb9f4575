// Stand-in for the libaums interface of the same name, backed by a folder on this machine: every
// UsbFile is a LocalUsbFile wrapping a java.io.File inside the drive's folder.
package me.jahnen.libaums.core.fs

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

interface UsbFile {
    val name: String
    val isDirectory: Boolean
    /** Null for the root directory. */
    val parent: UsbFile?
    /** Reading gives the size on disk; setting it truncates or extends the file. */
    var length: Long

    fun lastModified(): Long

    /** The children sorted by name; throws UnsupportedOperationException for a non-directory. */
    fun listFiles(): Array<UsbFile>

    fun createDirectory(name: String): UsbFile

    fun createFile(name: String): UsbFile

    fun delete()
}

internal class LocalUsbFile(val file: File, private val root: File) : UsbFile {
    override val name: String
        get() = file.name

    override val isDirectory: Boolean
        get() = file.isDirectory

    override val parent: UsbFile?
        get() = if (file == root) null else file.parentFile?.let { LocalUsbFile(it, root) }

    override var length: Long
        get() = file.length()
        set(value) {
            RandomAccessFile(file, "rw").use { it.setLength(value) }
        }

    override fun lastModified(): Long = file.lastModified()

    override fun listFiles(): Array<UsbFile> {
        if (!file.isDirectory) throw UnsupportedOperationException("Not a directory: ${file.name}")
        val children = file.listFiles() ?: return emptyArray()
        // The sorting is this stub's own, since libaums lists entries in their on-disk directory
        // order.
        return children.sortedBy { it.name }
            .map<File, UsbFile> { LocalUsbFile(it, root) }
            .toTypedArray()
    }

    override fun createDirectory(name: String): UsbFile {
        val child = child(name)
        if (!child.mkdir()) throw IOException("Could not create directory: $name")
        return LocalUsbFile(child, root)
    }

    override fun createFile(name: String): UsbFile {
        val child = child(name)
        if (!child.createNewFile()) throw IOException("Could not create file: $name")
        return LocalUsbFile(child, root)
    }

    override fun delete() {
        if (!file.deleteRecursively()) throw IOException("Could not delete: ${file.name}")
    }

    /** The not yet existing entry [name] in this directory. */
    private fun child(name: String): File {
        if (name.isEmpty() || name == "." || name == ".." || '/' in name) {
            throw IOException("Invalid name: $name")
        }
        val child = File(file, name)
        if (child.exists()) throw IOException("Item already exists: $name")
        return child
    }
}

/** The java.io.File behind a UsbFile of this replacement. */
internal fun UsbFile.localFile(): File =
    (this as? LocalUsbFile)?.file ?: throw IllegalArgumentException("Not a file of this drive: $name")
