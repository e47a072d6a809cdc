/*
 * Tracks one tiled fetch. Pending and failed counts are recomputed from the per-tile requests on
 * every read, while result is replaced by the fetch as tiles arrive.
 */
package com.weather.pangea.source

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime

/**
 * Progress of a [TiledSourceSupport] fetch: one request per tile, null for tiles served from cache.
 */
class LoadingDataTileCacheProgress internal constructor(
    private val requests: List<LoadingDataTileCache.TileRequest?>,
    override val token: Any?,
    result: List<DataTile<*>>,
    val time: DataTime?
) : FetchProgress<List<DataTile<*>>> {

    /**
     * Set internally through setResult, never by users of the progress.
     */
    override var result: List<DataTile<*>> = result
        private set

    override var isDisposed: Boolean = false
        private set

    /**
     * Null entries are cache hits and count as neither pending nor failed. For example, [null,
     * pending, failed] gives isPending true and failed 1.
     */
    override val isPending: Boolean get() = requests.any { it?.isPending == true }

    override val failed: Int get() = requests.count { it?.isFailed == true }

    /**
     * Replaces the whole list, so readers see either the old or the new result.
     */
    internal fun setResult(result: List<DataTile<*>>) {
        this.result = result
    }

    override fun dispose() {
        isDisposed = true
        // Only pending requests are cancelled; finished ones keep their state, so failed still
        // counts them after dispose.
        requests.forEach { if (it?.isPending == true) it.cancel() }
    }
}
