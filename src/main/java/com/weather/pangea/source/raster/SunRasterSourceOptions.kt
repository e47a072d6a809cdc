/*
 * Holds settings that SunRasterSource's secondary constructor copies into the primary one, with
 * defaults matching that constructor's; a null pollingRate or id falls back to the source's own
 * defaults. The validity, stencil and id setters each record their assignment as a bit in setMask,
 * and every other property has a private setter.
 */
package com.weather.pangea.source.raster

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.data.Validity
import com.weather.pangea.source.Source
import com.weather.pangea.source.SunStencil
import com.weather.pangea.time.TimeSpan
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

class SunRasterSourceOptions {
    // Bits of the options that were set explicitly
    private var setMask = 0

    var endpoint: String = "https://api.tiles.example/v3/TileServer"
        private set
    var slideSequence: Boolean = true
        private set
    var pollingRate: TimeSpan? = null
        private set
    var tileLimit: Int = 100
        private set
    var validity: Validity = Validity.INFINITE_FORWARD
        set(value) {
            field = value
            // Each setter ORs in its own bit, so repeated assignments leave it set and never clear
            // it.
            setMask = setMask or 0x10
        }
    var stencil: SunStencil? = null
        set(value) {
            field = value
            setMask = setMask or 0x20
        }
    var coroutineContext: CoroutineContext = Dispatchers.Main
        private set
    var id: String? = null
        set(value) {
            field = value
            setMask = setMask or 0x80
        }
    var tileSize: Size = Tile.SIZE_256
        private set
    var filter: SequenceFilter = Source.unfiltered()
        private set
    var zoomRange: IntRange? = null
        private set
    var earliestValidity: Validity? = null
        private set
    var latestValidity: Validity? = null
        private set
    private var productSet: String = ""

    /**
     * Goes through the stencil setter, so the stencil bit is marked too; returns this for
     * chaining.
     */
    fun withStencil(stencil: SunStencil?) = apply { this.stencil = stencil }

    companion object
}
