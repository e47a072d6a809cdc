package com.weather.pangea.mapbox

/**
 * Controls the display of administrative boundaries.
 *
 * @param show Whether boundaries between countries and regions are shown.
 * @param color The color of the boundaries.
 */
public data class AdminBoundaries(
    val show: Boolean = true,
    val color: Int? = null,
)
