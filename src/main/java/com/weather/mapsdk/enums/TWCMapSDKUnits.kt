/*
 * value is the int stored in preferences. fromInt maps a stored int back to a unit: for example 1
 * gives Metric, while 0 or 7 give Imperial.
 */
package com.weather.mapsdk.enums

/**
 * Units stored as TEMP_UNIT in the MAP_SETTINGS preferences.
 */
enum class TWCMapSDKUnits(val value: Int) {
    Imperial(0),
    Metric(1);

    companion object {
        /** The unit stored as [value]; imperial when none matches. */
        fun fromInt(value: Int): TWCMapSDKUnits = entries.firstOrNull { it.value == value } ?: Imperial
    }
}
