package com.weather.pangea.source.raster

import android.graphics.Bitmap
import com.weather.pangea.data.DataTile
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source
import com.weather.pangea.source.Tileset
import kotlin.time.Instant

/**
 * A source of raster image tiles.
 */
abstract class RasterSource internal constructor(id: String) : Source(id) {

    /**
     * @return The tiles to show at [time], or null when there are none.
     */
    abstract fun findTileset(time: Instant): Tileset?

    /**
     * Fetches [tiles], reporting each update to [callback].
     *
     * @return The progress of the fetch, or null when [RasterFetchOptions.previous] is the token of the same fetch.
     */
    abstract fun fetch(
        tiles: List<DataTile<*>>,
        options: RasterFetchOptions,
        callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit
    ): FetchProgress<List<DataTile<Bitmap>>>?
}
