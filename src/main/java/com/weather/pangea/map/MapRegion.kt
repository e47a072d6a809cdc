package com.weather.pangea.map

import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint

/**
 * The part of the earth a map shows: its bounds, zoom level, bearing, pitch and center.
 */
data class MapRegion(
    val geoBounds: GeoBounds,
    val zoom: Double,
    val bearing: Double = 0.0,
    val pitch: Double = 0.0,
    val geoCenter: GeoPoint = geoBounds.getCenter()
) {
    /**
     * The zoom level of the map.
     */
    val zoomLevel: Double get() = zoom

    /**
     * This region moved to [geoBounds] at the whole zoom level [zoom].
     */
    fun copy(geoBounds: GeoBounds, zoom: Int): MapRegion =
        copy(geoBounds = geoBounds, zoom = zoom.toDouble(), geoCenter = geoBounds.getCenter())
}
