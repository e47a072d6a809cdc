package com.weather.pangea.mapbox

/**
 * Drawing mode for highlighting fueling stations.
 *
 * @property FUEL Highlights fueling stations.
 * @property ELECTRIC Highlights electric vehicle charging stations.
 */
public enum class FuelingStationMode(internal val styleValue: String) {
    /**
     * styleValue is separate from the constant name, so renaming keeps it.
     */
    FUEL("fuel"), ELECTRIC("electric")
}
