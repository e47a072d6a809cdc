package com.weather.pangea.source

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme

/**
 * The tiles of a source at one [time]: their URLs, size, zoom levels and extent.
 */
data class Tileset(
    val zoomRange: IntRange,
    val urlTemplates: List<String>,
    val tileSize: Size,
    val maximumBounds: GeoBounds?,
    val time: DataTime?,
    val tileScheme: TileScheme = TileScheme.WMTS
)
