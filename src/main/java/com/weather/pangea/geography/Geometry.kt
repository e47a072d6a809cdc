/*
 * Models GeoJSON-like shapes whose bounds are all built the same way. A point is its own zero-size
 * box, and every compound shape maps its parts to boxes and merges them with boundsOf. GeoPoint
 * also does great-circle math on a sphere of radius EARTH_RADIUS_METERS, which GeoCircle uses to
 * test membership.
 */
package com.weather.pangea.geography

import com.weather.pangea.core.convertToDegrees
import com.weather.pangea.core.convertToRadians
import com.weather.pangea.core.wrap
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Mean radius of the earth in meters, used for spherical arithmetic.
 */
internal const val EARTH_RADIUS_METERS = 6371008.8

/**
 * A shape on the earth's surface.
 */
sealed interface Geometry {
    /**
     * The smallest bounds holding the whole shape.
     */
    val bounds: GeoBounds
}

/**
 * A position on the earth, longitude first as in GeoJSON.
 */
data class GeoPoint(val longitude: Double, val latitude: Double) : Geometry {
    /**
     * A zero-size box: west equals east and south equals north.
     */
    override val bounds get() = GeoBounds(longitude, latitude, longitude, latitude)

    /**
     * The point reached by travelling [distance] along a great circle from here, starting at [bearing] degrees from north.
     */
    fun calculateDestination(bearing: Double, distance: Distance): GeoPoint {
        // Angular distance in radians along the sphere: 111195 m gives about 0.01745 rad, one
        // degree.
        val angle = distance.meters / EARTH_RADIUS_METERS
        val theta = convertToRadians(bearing)
        val phi = convertToRadians(latitude)
        val lambda = convertToRadians(longitude)
        // From (0, 0) with bearing 0 and that one degree, destPhi is asin(sin(angle)), which is
        // 1°, and destLambda stays 0.
        val destPhi = asin(sin(phi) * cos(angle) + cos(phi) * sin(angle) * cos(theta))
        val destLambda = lambda + atan2(sin(theta) * sin(angle) * cos(phi), cos(angle) - sin(phi) * sin(destPhi))
        // asin already keeps latitude within -90..90, so only longitude, which can pass ±180 after
        // the offset is added, is wrapped.
        return GeoPoint(wrap(convertToDegrees(destLambda), -180.0, 180.0), convertToDegrees(destPhi))
    }

    /**
     * Great circle (haversine) distance to [other].
     */
    fun distanceTo(other: GeoPoint): Distance {
        // Haversine: from (0, 0) to (0, 1), a is about 7.6e-5 and the result about 111195 m.
        val dPhi = convertToRadians(other.latitude - latitude)
        val dLambda = convertToRadians(other.longitude - longitude)
        val a = sin(dPhi / 2).let { it * it } +
            cos(convertToRadians(latitude)) * cos(convertToRadians(other.latitude)) * sin(dLambda / 2).let { it * it }
        return Distance(2 * EARTH_RADIUS_METERS * atan2(sqrt(a), sqrt(1 - a)))
    }
}

/**
 * A line through [points].
 */
data class GeoLine(val points: List<GeoPoint>) : Geometry {
    override val bounds get() = boundsOf(points.map { it.bounds })

    /**
     * True when the last point repeats the first.
     */
    fun isClosed() = points.size > 1 && points.first() == points.last()
}

/**
 * A polygon: the first ring is the outline, the others are holes.
 */
data class GeoPolygon(val rings: List<GeoLine>) : Geometry {
    override val bounds get() = boundsOf(rings.map { it.bounds })
}

data class MultiGeoPoint(val points: List<GeoPoint>) : Geometry {
    override val bounds get() = boundsOf(points.map { it.bounds })
}

data class MultiGeoLine(val lines: List<GeoLine>) : Geometry {
    override val bounds get() = boundsOf(lines.map { it.bounds })
}

data class MultiGeoPolygon(val polygons: List<GeoPolygon>) : Geometry {
    override val bounds get() = boundsOf(polygons.map { it.bounds })
}

/**
 * The points within [radius] of [center].
 */
data class GeoCircle(val center: GeoPoint, val radius: Distance) {
    /**
     * Inclusive: a point exactly radius meters away counts as inside.
     */
    operator fun contains(point: GeoPoint) = center.distanceTo(point).meters <= radius.meters
}

/**
 * Takes the smallest west and south and the largest east and north, so boxes at (1, 2) and (3, -4)
 * give (1, -4, 3, 2). minOf and maxOf throw NoSuchElementException on an empty list, so a shape
 * with no parts has no bounds.
 */
private fun boundsOf(all: List<GeoBounds>) = GeoBounds(
    all.minOf { it.west }, all.minOf { it.south }, all.maxOf { it.east }, all.maxOf { it.north }
)
