package com.weather.pangea.mapbox

/**
 * Styles for point of interest label colors
 * @property styleValue inner property which corresponds to what mapbox accepts
 */
public enum class PointOfInterestLabelColorMode(internal val styleValue: String) {
    /**
     * Mapbox receives styleValue unchanged, so it must match an accepted value.
     */
    DEFAULT("default"), SINGLE("single")
}
