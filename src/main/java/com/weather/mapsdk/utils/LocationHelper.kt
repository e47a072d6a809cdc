package com.weather.mapsdk.utils

/**
 * Coordinate checks.
 */
object LocationHelper {
    /** Whether the longitude lies in -180..180 and the latitude in -90..90. */
    fun isValidLatLong(longitude: Double, latitude: Double): Boolean =
        longitude in -180.0..180.0 && latitude in -90.0..90.0
}
