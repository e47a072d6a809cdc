package com.weather.pangea.source.feature

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import kotlin.time.Instant

/**
 * How a [FeatureSource] fetches: merging features of several tiles into one, showing cached ancestors while
 * loading, as a preload, the token of the previous fetch ([extra]), the time, and the provider of the tiles
 * covering (bounds, zoom, zoom range, tile size, scheme, tile factory).
 */
internal data class FeatureFetchOptions(
    val dedupingEnabled: Boolean,
    val blendingEnabled: Boolean,
    val preloaded: Boolean,
    val extra: Any?,
    val time: Instant,
    val tileProvider: (GeoBounds, Int, IntRange, Size, TileScheme, (Int, Int, Int, Size) -> DataTile<*>) -> List<DataTile<*>>
)
