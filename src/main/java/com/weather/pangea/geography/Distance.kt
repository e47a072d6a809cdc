/*
 * Keeps lengths in meters and converts kilometers and miles into them.
 */
package com.weather.pangea.geography

/**
 * So 2.5 miles gives 4023.36 meters.
 */
private const val METERS_PER_MILE = 1609.344

/**
 * A length on the earth's surface.
 */
data class Distance(val meters: Double)

/**
 * A [Distance] of [kilometers].
 */
fun fromKilometers(kilometers: Double) = Distance(kilometers * 1000)

/**
 * A [Distance] of this many miles.
 */
fun Double.toMiles() = Distance(this * METERS_PER_MILE)
