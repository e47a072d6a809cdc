package com.weather.pangea.mapbox

/**
 *  Controls the display of transit and transit labels on the map.
 *
 *  @property showRoadsAndTransit Whether transit should be displayed on the map
 *  @property showLabels Whether transit labels should be displayed on the map
 */
data class Transit(
    val showLabels: Boolean = false,
    val showRoadsAndTransit: Boolean = true
)
