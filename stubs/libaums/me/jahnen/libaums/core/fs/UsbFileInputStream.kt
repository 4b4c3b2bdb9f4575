// Stand-in for the libaums class of the same name, backed by a folder on this machine: reads the
// bytes of the file on disk.
package me.jahnen.libaums.core.fs

import java.io.FileInputStream
import java.io.InputStream

class UsbFileInputStream(file: UsbFile) : InputStream() {
    /**
     * A directory throws FileNotFoundException, where libaums throws
     * UnsupportedOperationException.
     */
    private val input = FileInputStream(file.localFile())

    override fun read(): Int = input.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = input.read(b, off, len)

    override fun available(): Int = input.available()

    override fun close() = input.close()
}
