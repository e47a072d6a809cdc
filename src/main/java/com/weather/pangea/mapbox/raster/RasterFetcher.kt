/*
 * Fetches the raster tiles that cover the viewport for one tileset, keeping the in-flight
 * FetchProgress, a loading flag published as an event, and a failure listener. Requests go out
 * only while active. activate re-fetches the remembered tileset, and deactivate drops progress
 * while keeping the tileset. Results reach the callback both from progress updates and when the
 * tileset or progress changes.
 */
package com.weather.pangea.mapbox.raster

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource

internal class RasterFetcher(
    private val map: AbstractMapboxViewport,
    private val source: RasterSource,
    private val preload: Boolean,
    private var blend: Boolean,
    private val callback: (Tileset?, List<DataTileRaster>) -> Unit = { _, _ -> },
) : Activatable {

    // Current in-flight fetch. Replacing it through setProgress disposes the previous one.
    private var progress: FetchProgress<List<DataTileRaster>>? = null
    private var tileset: Tileset? = null
    private var active = false
    private var disposed = false
    private var failureListener: (Any?) -> Unit = {}
    private val isLoadingSource: TriggerableEventSource<Boolean> = createEventSource()
    // Each assignment goes through isLoadingSource, which publishes loading changes to
    // subscribers.
    private var isLoading by event(isLoadingSource, false)

    fun isLoadingChanged(): EventSource<Boolean> = isLoadingSource

    private fun setProgress(progress: FetchProgress<List<DataTileRaster>>?) {
        // Passing the progress already held is ignored, so it is not disposed while still in use.
        if (this.progress != progress) {
            this.progress?.dispose()
            this.progress = progress
        }
    }

    fun isActive(): Boolean = active

    override val isDisposed: Boolean get() = disposed

    internal fun fetch(tileset: Tileset?, force: Boolean) {
        val previousTileset = this.tileset
        val previousProgress = progress
        this.tileset = tileset
        // The tileset is remembered even when inactive, so a later activate can fetch it.
        if (tileset != null && isActive()) {
            val tileIds = map.coveringTiles(
                tileset.tileSize.width.toInt(),
                tileset.zoomRange.first,
                tileset.zoomRange.last,
                true,
            )
            val dataTiles = tileIds.map {
                // TMS numbers rows from the bottom, so flip the y coordinate
                val y = when (tileset.tileScheme) {
                    // TMS rows count from the bottom. At z=2 there are 4 rows, so y=0 becomes
                    // 4-0-1=3.
                    TileScheme.TMS -> (1 shl it.z.toInt()) - it.y - 1
                    else -> it.y
                }
                DataTile<Nothing>(it.x, y, it.z.toInt(), tileset.tileSize, tileset.time, tileScheme = tileset.tileScheme)
            }
            // The current progress token is handed to the source. On completion, the failure
            // listener gets the token if any tile failed, or null otherwise.
            source.fetch(dataTiles, RasterFetchOptions(blend, preload, progress?.token)) {
                isLoading = it.isPending
                // This reads the fetcher's current tileset, which may be newer than the one this
                // request was made for.
                callback(this@RasterFetcher.tileset, it.result)
                if (!isLoading) failureListener(it.token.takeIf { _ -> it.failed > 0 })
            }?.let {
                setProgress(it)
                isLoading = it.isPending
                if (!isLoading) failureListener(it.token.takeIf { _ -> it.failed > 0 })
            }
        } else {
            setProgress(null)
            isLoading = false
        }
        // The callback fires when forced, when the tileset changed, or when progress changed. With
        // no progress it sends an empty list.
        if (force || this.tileset != previousTileset || progress != previousProgress) {
            callback(this.tileset, progress?.result ?: emptyList())
        }
    }

    internal fun attachFailureListener(listener: (Any?) -> Unit) {
        failureListener = listener
    }

    // Re-fetches the same tileset with the new blend flag, unforced.
    internal fun changeBlend(blend: Boolean) {
        this.blend = blend
        fetch(tileset, false)
    }

    override fun activate() {
        active = true
        fetch(tileset, false)
    }

    override fun deactivate() {
        active = false
        setProgress(null)
        isLoading = false
    }

    override fun dispose() {
        setProgress(null)
        // Completing the event source ends loading notifications. The active flag is left
        // unchanged.
        isLoadingSource.complete()
        disposed = true
    }
}
