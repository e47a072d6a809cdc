package com.weather.pangea.mapbox

/**
 * Styles for point of interest label background
 * @property styleValue inner property which corresponds to what mapbox accepts
 */
public enum class PointOfInterestLabelBackground(internal val styleValue: String) {
    /**
     * Mapbox receives styleValue unchanged, so it must match an accepted value.
     */
    CIRCLE("circle"), NONE("none")
}
