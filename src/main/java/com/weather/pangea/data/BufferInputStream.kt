package com.weather.pangea.data

import com.weather.pangea.cache.Buffer
import java.io.InputStream

/**
 * Wraps a buffer into an input stream.
 *
 * This does not take ownership of the buffer, it must be closed somewhere else.
 */
class BufferInputStream(private val buffer: Buffer) : InputStream() {
    private var position = 0

    override fun available() = buffer.getSize() - position


    override fun read(): Int {
        if (position >= buffer.getSize()) {
            return -1
        }
        // Widen through UByte so a byte of -1 reads as 255, keeping -1 for end of stream.
        return buffer.get(position++).toUByte().toInt()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (position >= buffer.getSize()) {
            return -1
        }
        val count = buffer.get(b, off, position, position + len)
        // A read that copies nothing is reported as end of stream.
        if (count == 0) {
            return -1
        }
        position += count
        return count
    }
}
