package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/**
 * Downloads the tiles of a [TiledSourceSupport].
 */
internal interface TiledSourceSupportStrategy {
    /**
     * @return The tile with its data and a loaded state, or in a failed state.
     */
    suspend fun downloadTile(tile: DataTile<*>): DataTile<*>
}
