/*
 * Checks that Buffer stores bytes and floats and returns them unchanged, through index reads and
 * through BufferInputStream for both readBytes and BitmapFactory. It also checks copying one
 * buffer into another, content equality, writing an int at an offset, reversing all bytes and
 * reading a slice into an array. Each test builds its own buffers, and the first releases its
 * buffer only after every read.
 */
package com.weather.pangea.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.weather.pangea.data.BufferInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class BufferTest {
    @Test
    fun bytesGoInAndComeBackThroughTheStream() {
        val png = ByteArrayOutputStream().also {
            // A real PNG of a 4×3 bitmap gives bytes that BitmapFactory must decode, so the check
            // covers content and not only length.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val buffer = Buffer.fromByteArray(png)
        assertEquals(png.size, buffer.getSize())
        assertEquals(png[1], buffer.get(1))
        assertArrayEquals(png, BufferInputStream(buffer).readBytes())
        // A second stream over the same buffer reads from the start again, so the earlier
        // readBytes did not consume the buffer.
        val bitmap = BitmapFactory.decodeStream(BufferInputStream(buffer))
        assertEquals(4, bitmap.width)
        buffer.release()
    }

    @Test
    fun floatsPutsCopiesCompareAndFlip() {
        // Two floats take 8 bytes: getSize counts bytes, while getFloat(1) indexes floats and
        // returns -2f.
        val floats = Buffer.fromFloatArray(floatArrayOf(1.5f, -2f), true)
        assertEquals(8, floats.getSize())
        assertEquals(-2f, floats.getFloat(1))
        assertArrayEquals(floatArrayOf(1.5f, -2f), floats.toFloatArray(true), 0f)
        val sized = Buffer.withSize(8)
        sized.putBuffer(floats, 0)
        // Copying at offset 0 fills all 8 bytes, so the two buffers compare equal by content.
        assertEquals(floats, sized)
        // The assert below shows that this write stores the bytes 1, 2, 3, 4 in that order at
        // offset 0.
        sized.putInt(0x01020304, 0, false)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), sized.getBytes().copyOf(4))
        assertNotEquals(floats, sized)
        sized.flipBytes()
        // flipBytes reverses the whole buffer, so the 1 written at index 0 ends up at index 7.
        assertEquals(1.toByte(), sized.get(7))
        val dest = ByteArray(3)
        // Bytes 6 up to 8 (exclusive) are copied into dest starting at index 1, and the count 2 is
        // returned. dest[0] keeps its 0, and the copied 2, 1 are the reversed int bytes.
        assertEquals(2, sized.get(dest, 1, 6, 8))
        assertArrayEquals(byteArrayOf(0, 2, 1), dest)
    }
}
