/*
 * Wraps a block of native memory, identified by a pointer, that can be built from bytes, from
 * floats or as an empty block of a given size, and is then read and written through native
 * methods. Loading the native library in the companion init comes before any factory's native
 * call. Ownership is counted by hand: the creator holds one reference, retain adds one, and the
 * release that brings the count to zero frees the native memory. Finalization frees it if that
 * never happens. Equality compares sizes first, then bytes in native code.
 */
package com.weather.pangea.cache

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class Buffer private constructor(pointer: Long) {

    /**
     * Both release and finalize swap this to 0 with getAndSet, so only the first of them sees a
     * nonzero pointer and passes it to destroyNativePeer.
     */
    private val ptr = AtomicLong(pointer)
    /**
     * Starts at 1 for whoever called the factory; each retain needs a matching release.
     */
    private val refCount = AtomicInteger(1)

    private var bytes: ByteArray? = null
    private var size: Int = 0

    companion object {

        /**
         * Loads the native library once, when the class is first initialized, so the library is in
         * place before any external function below is called.
         */
        init {
            RendererInitializer.getInstance()
        }

        /**
         * Each factory gets a pointer from native code and wraps it in a new Buffer whose count
         * starts at 1.
         */
        fun fromByteArray(data: ByteArray): Buffer {
            val pointer = newNativePeerFromByteArray(data)
            return Buffer(pointer)
        }

        fun fromFloatArray(data: FloatArray, little: Boolean): Buffer {
            val pointer = newNativePeerFromFloatArray(data, little)
            return Buffer(pointer)
        }

        fun withSize(size: Int): Buffer {
            val pointer = newNativePeerWithSize(size)
            return Buffer(pointer)
        }

        @JvmStatic
        @Suppress("KotlinJniMissingFunction")
        private external fun newNativePeerFromByteArray(data: ByteArray): Long

        @JvmStatic
        @Suppress("KotlinJniMissingFunction")
        private external fun newNativePeerFromFloatArray(data: FloatArray, little: Boolean): Long

        @JvmStatic
        @Suppress("KotlinJniMissingFunction")
        private external fun newNativePeerWithSize(size: Int): Long

        @JvmStatic
        @Suppress("KotlinJniMissingFunction")
        private external fun destroyNativePeer(ptr: Long)
    }

    @Suppress("KotlinJniMissingFunction")
    external fun get(index: Int): Byte
    @Suppress("KotlinJniMissingFunction")
    external fun getFloat(index: Int): Float
    @Suppress("KotlinJniMissingFunction")
    external fun put(
        bytes: ByteArray,
        start: Int,
        end: Int
    )

    @Suppress("KotlinJniMissingFunction")
    external fun putByte(byte: Byte, offset: Int)
    @Suppress("KotlinJniMissingFunction")
    external fun putInt(value: Int, offset: Int, little: Boolean)
    @Suppress("KotlinJniMissingFunction")
    external fun putFloat(float: Float, offset: Int, little: Boolean)
    @Suppress("KotlinJniMissingFunction")
    external fun putBuffer(bytes: Buffer, offset: Int)
    @Suppress("KotlinJniMissingFunction")
    external fun get(dest: ByteArray, destOffset: Int): Int
    @Suppress("KotlinJniMissingFunction")
    external fun get(dest: ByteArray, destOffset: Int, start: Int, end: Int): Int
    @Suppress("KotlinJniMissingFunction")
    external fun toFloatArray(littleEndian: Boolean): FloatArray
    @Suppress("KotlinJniMissingFunction")
    external fun getBytes(): ByteArray
    @Suppress("KotlinJniMissingFunction")
    external fun flipBytes()
    @Suppress("KotlinJniMissingFunction")
    external fun getSize(): Int

    @Suppress("KotlinJniMissingFunction")
    external fun glTexImage2D(
        target: Int,
        level: Int,
        internalFormat: Int,
        w: Int,
        h: Int,
        border: Int,
        format: Int,
        type: Int,
        offset: Int
    )


    /**
     * Does not check whether the native memory is already freed; callers must retain only while
     * they still hold a reference.
     */
    fun retain() {
        refCount.incrementAndGet()
    }

    /**
     * For example: create (1), retain (2), release (1), release (0); only the last release frees
     * the memory, and further releases drop the count below zero without freeing again.
     */
    fun release() {
        if (refCount.decrementAndGet() == 0) {
            val pointerValue = ptr.getAndSet(0)
            if (pointerValue != 0L) {
                destroyNativePeer(pointerValue)
            }
        }
    }

    /**
     * Runs when the garbage collector reclaims the object; if the count never reached zero, this
     * frees the native memory, and the swap to 0 keeps it from being freed twice.
     */
    protected fun finalize() {
        val pointerValue = ptr.getAndSet(0)
        if (pointerValue != 0L) {
            destroyNativePeer(pointerValue)
        }
    }

    /**
     * Uses only the size, which is enough to stay consistent with equals, because equal buffers
     * must have equal sizes.
     */
    override fun hashCode() = getSize()

    @Suppress("KotlinJniMissingFunction")
    private external fun bytesEqual(other: Buffer): Boolean

    /**
     * Mismatched sizes return false at once, so bytesEqual is called only on buffers of the same
     * length.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Buffer) return false
        val selfSize = getSize()
        val otherSize = other.getSize()
        if (selfSize != otherSize) return false
        return bytesEqual(other)
    }
}
