package com.weather.pangea.mapbox.terrain

/**
 * The zoom levels a terrain source has data for when it does not say.
 */
val DEFAULT_RANGE: IntRange = 0..22

/**
 * Terrain drawn from the raster elevation tiles at [source].
 *
 * @property exaggeration the factor heights are drawn with
 */
data class MapboxTerrain(
    val source: String,
    val exaggeration: Double = 1.0,
    val tileSize: Int = 514,
    val zoomRange: IntRange = DEFAULT_RANGE,
)
