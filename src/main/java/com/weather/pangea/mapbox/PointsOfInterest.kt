package com.weather.pangea.mapbox

/**
 * Adds config for Points of Interests i.e. POI's
 *
 * @param show [true] if points of interest should be shown
 * @param colorMode whether default colors or a single color should be used for labels
 * @param background the background of the POI labels
 * @param density Sets the density of POIs shown. 0 -> low density (only the most important POIs) 5 -> high density (all the POIs) Defaults to 3
 * @param color The color to display labels for Points of Interest that are not fueling stations. Works in conjunction with DISPLAY_TYPE: SINGLE. (Hex Color)
 */
public data class PointsOfInterest(
    val show: Boolean = false,
    val colorMode: PointOfInterestLabelColorMode = PointOfInterestLabelColorMode.DEFAULT,
    val background: PointOfInterestLabelBackground = PointOfInterestLabelBackground.CIRCLE,
    val density: Int = 3,
    val fuelingStationModes: Set<FuelingStationMode> = FuelingStationMode.entries.toSet(),
    val color: Int? = null,
) {
    /**
     * An invalid density is rejected at construction. Since data class copy() also runs this
     * block, copying with a bad density fails too.
     */
    init {
        requireValidDensity(density)
    }
}
