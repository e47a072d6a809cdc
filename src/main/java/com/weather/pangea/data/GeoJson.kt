/*
 * Parses a GeoJSON FeatureCollection from a stream into a set of features. The stream is read as a
 * streaming JSON object whose top-level fields are folded in order, and the "features" array is
 * walked one element at a time. Each element is turned into a plain map and then into one of six
 * feature kinds, chosen by its geometry type. Coordinates are checked from the bottom up: points
 * first, then lines, then rings and polygons. Any malformed feature throws JsonException, which
 * fails the whole parse, while cancellation escapes as CancellationException.
 */
package com.weather.pangea.data

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.InputStream
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Utility module for parsing GeoJSON.
 *
 * This will only accept collections of type "FeatureCollection" and features that are one of:
 * MultiPolygon, MultiPoint, MultiLineString, Point, Polygon, LineString.
 */

/**
 * Parse a [Set] of [Feature]s from a JSON stream.
 *
 * @param json The json stream
 * @param isCancelled Checked before each feature, parsing stops when it returns true.
 * @param addOptions Adds options to each feature, the feature is skipped when it returns false.
 */
internal fun parseGeoJson(json: InputStream, isCancelled: () -> Boolean, addOptions: FeatureFactory<FeatureOptions> = defaultAddOptions): Result<Set<Feature>> {
    // Only JsonException and IOException are turned into a failed Result; any other exception,
    // including the CancellationException from parseFeatures, goes on to the caller.
    return try {
        parseGeoJson(streamingParseJsonObject(json), isCancelled, addOptions)
    } catch (e: JsonException) {
        Result.failure(e)
    } catch (e: IOException) {
        Result.failure(e)
    }
}

private fun parseGeoJson(jsonObject: JsonStreamingObject, isCancelled: () -> Boolean, addOptions: FeatureFactory<FeatureOptions>): Result<Set<Feature>> {
    // json must contain a "type" attribute which has the "FeatureCollection" value.
    // Otherwise it is invalid GeoJson.
    var mustHaveType = true
    // The fold carries the feature set through the fields in stream order, so a second "features"
    // field would replace the result of the first.
    val features = jsonObject.fold(null as Set<Feature>?) { features, (name, value) ->
        when (name) {
            "type" -> {
                // Any other value fails at once, including the string "Feature" or a non-string
                // value.
                if (value is JsonString && value.value == "FeatureCollection") {
                    mustHaveType = false
                } else {
                    throw JsonException("Invalid GeoJSON, invalid type for the collection: $value")
                }
                features
            }
            "features" -> {
                parseFeatures(value, isCancelled, addOptions = addOptions)
            }
            else -> {
                value.skip()
                features
            }
        }
    }
    // This is checked after the fold, so "type" may come before or after "features" in the stream.
    if (mustHaveType) {
        throw JsonException("Invalid GeoJSON, type parameter is missing for the collection")
    }
    if (features == null) {
        throw JsonException("Invalid GeoJSON, feature collection did not have features property")
    }
    return Result.success(features)
}

/**
 * Each array element is made into a map with toPrimitive. When toFeature returns null, because the
 * feature has no geometry or addOptions rejected it, mapNotNull drops that element. The result
 * goes into a HashSet, so features that are equal collapse into one entry.
 */
private fun parseFeatures(element: JsonStreamingElement, isCancelled: () -> Boolean, addOptions: FeatureFactory<FeatureOptions>): Set<Feature> {
    val array = element as? JsonStreamingArray ?: throw JsonException("Invalid GeoJSON, invalid features for the collection")
    return array.mapNotNull {
        // Cancellation is only checked between elements, so a feature that has started converting
        // always finishes first.
        if (isCancelled()) {
            throw CancellationException("Cancelled while parsing features")
        }
        val feature = it.toPrimitive()
        when (feature) {
            is Map<*, *> -> toFeature(feature, addOptions)
            else -> throw JsonException("Invalid GeoJSON, feature was not an object: $feature")
        }
    }.toHashSet()
}

// Factory function for appending properties parsed from Json feature data to a [FeatureOptions].
typealias FeatureFactory<T> = T.(Map<*, *>, Map<*, *>) -> Boolean

/**
 * Only latitude is checked against a range; longitude accepts any number.
 */
private val LATITUDE_RANGE = DoubleRange(-90.0, 90.0)

/**
 * Keeps every feature and adds no options.
 */
private val defaultAddOptions: FeatureFactory<FeatureOptions> = { _, _ -> true }

/**
 * A missing key and a key present with a null value give different error messages.
 */
private fun Map<*, *>.requiredString(name: String) = if (containsKey(name)) {
    val value = this[name] ?: throw JsonException("Field, $name, is null")
    value as? String ?: throw JsonException("Field, $name is not of type, ${String::class.simpleName}: $value")
} else {
    throw JsonException("Field, $name, not found")
}

private fun Map<*, *>.requiredValue(name: String) = if (containsKey(name)) {
    this[name] ?: throw JsonException("Field, $name, is null")
} else {
    throw JsonException("Field, $name, not found")
}

/**
 * An absent key and an explicit JSON null both give null; any value that is not an object throws.
 */
private fun Map<*, *>.optionalMap(name: String) = this[name].let { value ->
    when (value) {
        null -> null
        is Map<*, *> -> value
        else -> throw JsonException("Field, $name is not of type, ${Map::class.simpleName}:  $value")
    }
}

private fun Map<*, *>.optionalString(name: String): String? = this[name].let { value ->
    when (value) {
        null -> null
        is String -> value
        else -> throw JsonException("Field, $name is not of type, ${String::class.simpleName}:  $value")
    }
}

/**
 * A feature whose geometry is missing or null is dropped, not rejected. When properties are
 * absent, an empty map is used instead.
 */
private fun toFeature(feature: Map<*, *>, addOptions: FeatureFactory<FeatureOptions>): Feature? {

    // A missing or non-string "type" throws from requiredString before this comparison is made.
    if (feature.requiredString("type") != "Feature") {
        throw JsonException("Feature type, ${feature.requiredString("type")}, was not Feature")
    }

    val geometry = feature.optionalMap("geometry")
            ?: return null

    // The id is only set when it is a string; a numeric id makes optionalString throw.
    val options = FeatureOptions().apply {
        val id = feature.optionalString("id")
        if (id != null) {
            this.id = id
        }
    }
    // addOptions gets the options to fill in, the whole feature map and its properties; if it
    // returns false, the feature is dropped.
    if (!addOptions(options, feature, feature.optionalMap("properties") ?: emptyMap<String, String>())) {
        return null
    }
    val properties = feature.optionalMap("properties") ?: emptyMap<String, String>()

    return createFeature(geometry, properties, options)
}

/**
 * Picks the feature kind from the geometry "type". Every branch needs a non-null "coordinates"
 * value and passes on the same properties and options.
 */
private fun createFeature(geometry: Map<*, *>, properties: Map<*, *>, options: FeatureOptions) = when (geometry.requiredString("type")) {
    "MultiPolygon" -> MultiPolygonFeature(
            geometry = toMultiGeoPolygon(geometry.requiredValue("coordinates")),
            properties = properties,
            options = options
    )
    "MultiPoint" -> MultiPointFeature(
            geometry = toMultiPoint(geometry.requiredValue("coordinates")),
            properties = properties,
            options = options
    )
    "MultiLineString" -> MultiLineFeature(
            geometry = toMultiGeoLine(geometry.requiredValue("coordinates")),
            properties = properties,
            options = options
    )
    "Point" -> PointFeature(
            geometry = toGeoPoint(geometry.requiredValue("coordinates")),
            properties = properties,
            options = options
    )
    "Polygon" -> PolygonFeature(
            geometry = toGeoPolygon(geometry.requiredValue("coordinates")),
            properties = properties,
            options = options
    )
    "LineString" -> LineFeature(
            geometry = toGeoLine(geometry.requiredValue("coordinates")),
            properties = properties,
            options = options
    )
    else -> {
        throw JsonException("Unknown geometry type, ${geometry.requiredString("type")}")
    }
}

/**
 * Expects exactly [longitude, latitude]. For example, [10.5, 45.0] gives GeoPoint(10.5, 45.0). A
 * third altitude value such as [10.5, 45.0, 100] is rejected, and so is a latitude of 91.
 */
private fun toGeoPoint(coordinates: Any?): GeoPoint {
    if (coordinates == null) {
        throw JsonException("Point is null")
    }
    return (coordinates as? List<*> ?: throw JsonException("Point is not an array, $coordinates")).let { pointArray ->
        if (pointArray.size == 2) {
            GeoPoint(
                    pointArray[0].let { longitude -> longitude as? Number ?: throw JsonException("Longitude was not a number: $longitude") }.toDouble(),
                    pointArray[1].let { latitude -> latitude as? Number ?: throw JsonException("Latitude was not a number: $latitude") }.let { latValue ->
                        latValue.toDouble().let {
                            if (it in LATITUDE_RANGE) {
                                it
                            } else {
                                throw JsonException("Latitude is invalid, ${latValue.toDouble()}")
                            }
                        }
                    }
            )
        } else {
            throw JsonException("Point has wrong number of values: ${pointArray.size}")
        }
    }
}

/**
 * A null value is rejected as not an array, and an empty array is rejected as well.
 */
private fun toPoints(coordinates: Any?): List<GeoPoint> {
    return coordinates.let { points -> (points as? List<*>) ?: throw JsonException("Points are not an array: $coordinates") }.let { points ->
        if (points.isEmpty()) {
            throw JsonException("Must contain at least one point")
        }
        points.map(::toGeoPoint)
    }
}

private fun toMultiPoint(coordinates: Any?) = MultiGeoPoint(toPoints(coordinates))

/**
 * A single point passes toPoints but fails here, because a LineString needs at least two points.
 */
private fun toGeoLine(coordinates: Any?): GeoLine {
    if (coordinates == null) {
        throw JsonException("Line is null")
    }
    return toPoints(coordinates).let { points ->
        if (points.size >= 2) {
            GeoLine(points)
        } else {
            throw JsonException("LineString did not contain at least two points")
        }
    }
}

private fun toLines(coordinates: Any?) : List<GeoLine> {
    return (coordinates as? List<*> ?: throw JsonException("Lines are not an array: $coordinates")).let { lines ->
        if (lines.isEmpty()) {
            throw JsonException("Must contain at least one line")
        }
        lines.map(::toGeoLine)
    }
}

private fun toMultiGeoLine(coordinates: Any?) = MultiGeoLine(toLines(coordinates))

/**
 * Every ring, the outer one and any holes, needs at least four points and must pass isClosed. For
 * example, a triangle is written as four positions with the last one matching the first.
 */
private fun toGeoPolygon(coordinates: Any?): GeoPolygon {
    if (coordinates == null) {
        throw JsonException("Polygon is null")
    }
    val lines = toLines(coordinates)

    lines.forEach {
        if (it.points.size < 4) {
            throw JsonException("Polygon ring does not contain 4 points: $it")
        } else if (!it.isClosed()) {
            throw JsonException("Polygon ring is not closed: $it")
        }
    }
    return GeoPolygon(lines)
}

/**
 * Each element is parsed as a full polygon, so one bad ring fails the whole feature, and so the
 * whole collection.
 */
private fun toMultiGeoPolygon(coordinates: Any?): MultiGeoPolygon {
    return (coordinates as? List<*> ?: throw JsonException("Polygons are not an array: $coordinates")).let { polygons ->
        if (polygons.isEmpty()) {
            throw JsonException("Must contain at least one Polygon: $coordinates")
        }
        MultiGeoPolygon(polygons.map(::toGeoPolygon))
    }
}
