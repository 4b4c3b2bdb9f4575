// Stand-in for the libaums class of the same name, backed by a folder on this machine: writes the
// file on disk from its start, truncating it when opened.
package me.jahnen.libaums.core.fs

import java.io.FileOutputStream
import java.io.OutputStream

class UsbFileOutputStream(file: UsbFile) : OutputStream() {
    /**
     * A directory throws FileNotFoundException here, not UnsupportedOperationException as in
     * libaums.
     */
    private val output = FileOutputStream(file.localFile(), false)

    override fun write(b: Int) = output.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = output.write(b, off, len)

    override fun flush() = output.flush()

    override fun close() = output.close()
}
