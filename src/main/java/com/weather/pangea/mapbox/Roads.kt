package com.weather.pangea.mapbox

/**
 * Controls the display of roads on the map.
 *
 * @property colorRoads Color of roads.
 * @property colorTrunks Color of trunk roads.
 * @property colorMotorways Color of motorways.
 * @property showPedestrianRoads Whether pedestrian roads should appear on the map.
 * @property color General road color.
 * @property showLabels Whether road labels should appear on the map.
 */
data class Roads(
    val showLabels: Boolean = false,
    val color: Int? = null,
    val showPedestrianRoads: Boolean = true,
    val colorMotorways: Int? = null,
    val colorTrunks: Int? = null,
    val colorRoads: Int? = null
)
