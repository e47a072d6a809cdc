package com.weather.pangea.mapbox

/**
 * Controls the display of three-dimensional elements of the basemap.
 *
 * @property show Determines whether to display 3D objects in the selected style
 * @property showTrees Determines whether 3D trees will become visible when 3D objects are shown
 * @property showFacades Determines whether 3D building facades will become visible when 3D objects are shown
 * @property showBuildings Determines whether 3D buildings will become visible when 3D objects are shown
 * @property showLandmarks Determines whether 3D landmarks will become visible when 3D objects are shown
 * @property colorBuildings Controls the color of 3D buildings
 * @property colorBuildingHighlight Colorizes highlighted 3D buildings
 * @property colorBuildingSelect Colorizes the selected 3D building
 */
data class ThreeDimensional(
    val show: Boolean = true,
    val showBuildings: Boolean = true,
    val showTrees: Boolean = true,
    val showLandmarks: Boolean = true,
    val showFacades: Boolean = true,
    val colorBuildings: Int? = null,
    val colorBuildingHighlight: Int? = null,
    val colorBuildingSelect: Int? = null
)
