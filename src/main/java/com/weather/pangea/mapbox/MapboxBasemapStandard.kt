/*
 * Describes a Mapbox Standard basemap as an immutable value. It holds a style source, a light
 * preset, a theme, an optional font and one settings object per feature group, and each group
 * defaults to a fresh no-argument instance.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.visual.Font

data class MapboxBasemapStandard(
    val source: String = "mapbox://styles/mapbox/standard",
    val lightPreset: LightPreset = LightPreset.CUSTOM,
    val theme: String = "default",
    val font: Font? = null,
    val placeLabels: PlaceLabels = PlaceLabels(),
    val pointsOfInterest: PointsOfInterest = PointsOfInterest(),
    val roads: Roads = Roads(),
    val transit: Transit = Transit(),
    val landmarks: Landmarks = Landmarks(),
    val adminBoundaries: AdminBoundaries = AdminBoundaries(),
    val threeDimensional: ThreeDimensional = ThreeDimensional(),
    val naturalFeatures: NaturalFeatures = NaturalFeatures(),
    val zoneColors: ZoneColors = ZoneColors(),
) {
    companion object
}

/**
 * Throws IllegalArgumentException naming the bad value: 0 or 6 fail, while 1 and 5 pass.
 */
internal fun requireValidDensity(density: Int) {
    require(density in 1..5) { "density must be in range 1..5 but was $density" }
}
