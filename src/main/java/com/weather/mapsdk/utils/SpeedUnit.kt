/*
 * Converts between units through metres per second. For example,
 * METERS_PER_SECOND.toKilometersPerHour(10f) gives 36, and MILES_PER_HOUR.toMilesPerHour(v)
 * returns v.
 */
package com.weather.mapsdk.utils

/**
 * Speed units, each with its size in metres per second.
 */
internal enum class SpeedUnit(private val metersPerSecond: Double) {
    METERS_PER_SECOND(1.0),
    MILES_PER_HOUR(0.44704);

    fun toMilesPerHour(value: Double): Double = value * metersPerSecond / MILES_PER_HOUR.metersPerSecond

    fun toKilometersPerHour(value: Float): Float = (value * metersPerSecond * 3.6).toFloat()
}
