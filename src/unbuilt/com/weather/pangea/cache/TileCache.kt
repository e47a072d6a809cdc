/*
 * Opens a native tile store at a file path, in memory, or at an empty path, and keeps the native
 * handle it returns. Entries are addressed by tile coordinates plus a Long value. Named Components
 * look up, store and remove Buffers for each entry. The cache itself removes single entries, or
 * all entries that share a value. The companion init loads the native library before the
 * constructor's native open runs.
 */
package com.weather.pangea.cache

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

class TileCache private constructor(path: String) : AutoCloseable {

    companion object {
        init {
            RendererInitializer.getInstance()
        }

        fun openOnDisk(file: File): TileCache {
            return TileCache(file.absolutePath)
        }

        fun openInMemory(): TileCache {
            return TileCache(":memory:")
        }

        fun openTemporary(): TileCache {
            return TileCache("")
        }
    }

    @Suppress("KotlinJniMissingFunction")
    private external fun open(path: String): Long

    /**
     * Calls native open while the object is being built, so a failed open fails the constructor.
     */
    private val ptr = AtomicLong(open(path))

    class Component(cache: TileCache, name: String) : AutoCloseable {

        @Suppress("KotlinJniMissingFunction")
        private external fun open(cache: TileCache, component: String): Long

        // The native open receives the parent cache object together with the component name.
        private val ptr = AtomicLong(open(cache, name))

        @Suppress("KotlinJniMissingFunction")
        override external fun close()

        @Suppress("KotlinJniMissingFunction")
        external fun contains(coordinates: TmsTile, value: Long): Boolean

        @Suppress("KotlinJniMissingFunction")
        external fun find(coordinates: TmsTile, value: Long): Buffer

        @Suppress("KotlinJniMissingFunction")
        external fun update(coordinates: TmsTile, value: Long, buffer: Buffer)

        // This overload stores from a java.nio ByteBuffer, not from a Buffer.
        @Suppress("KotlinJniMissingFunction")
        external fun update(coordinates: TmsTile, value: Long, buffer: ByteBuffer)

        @Suppress("KotlinJniMissingFunction")
        external fun remove(coordinates: TmsTile, value: Long)
    }

    @Suppress("KotlinJniMissingFunction")
    override external fun close()

    @Suppress("KotlinJniMissingFunction")
    external fun remove(coordinates: TmsTile, value: Long)

    /**
     * Takes only a value, with no coordinates, so it is not limited to one tile.
     */
    @Suppress("KotlinJniMissingFunction")
    external fun removeAll(value: Long)

}
