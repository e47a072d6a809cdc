/*
 * Parses small GeoJSON documents with parseGeoJson and checks the point and polygon features it
 * builds, along with the error message for each kind of invalid input. Each input wraps one
 * geometry in a fixed feature carrying a mag property, so only the geometry or the top-level type
 * differs from case to case.
 */
package com.weather.pangea.data

import com.weather.pangea.geography.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test

/** GeoJSON turned into features, and the errors for what is not valid GeoJSON. */
class GeoJsonTest {
    /**
     * The top-level type defaults to FeatureCollection; a test passes another type to produce the
     * collection error.
     */
    private fun parse(geometry: String, type: String = "FeatureCollection") = parseGeoJson(
        """{"type":"$type","features":[{"type":"Feature","properties":{"mag":4.5},"geometry":{"type":$geometry}}]}""".byteInputStream(), { false })

    /**
     * Only the message text before the first colon is kept, so the asserts match the leading part
     * of each error.
     */
    private fun error(geometry: String, type: String = "FeatureCollection") = parse(geometry, type).exceptionOrNull()!!.message!!.substringBefore(':')

    @Test
    fun featuresAndTheirErrors() {
        // GeoJSON lists longitude before latitude, so [-93.2, 44.9] becomes GeoPoint(-93.2, 44.9)
        // with the same argument order.
        val point = parse(""""Point","coordinates":[-93.2,44.9]""").getOrThrow().single() as PointFeature
        assertEquals(GeoPoint(-93.2, 44.9) to 4.5, point.geometry to point.properties["mag"])
        val polygon = parse(""""Polygon","coordinates":[[[-90,30],[-80,30],[-80,40],[-90,30]]]""").getOrThrow().single() as PolygonFeature
        // The closing position is kept, so a closed ring built from four positions has four
        // points.
        assertEquals(4, polygon.geometry.rings.single().points.size)
        // The cases are, in order: a Feature where a collection is expected, the unknown type
        // Circle, latitude 91, a one-point line, a three-position ring and an unclosed
        // four-position ring.
        assertEquals(listOf("Invalid GeoJSON, invalid type for the collection", "Unknown geometry type, Circle", "Latitude is invalid, 91.0",
            "LineString did not contain at least two points", "Polygon ring does not contain 4 points", "Polygon ring is not closed"), listOf(
            error(""""Point","coordinates":[0,0]""", "Feature"), error(""""Circle","coordinates":[0,0]"""), error(""""Point","coordinates":[0,91]"""),
            error(""""LineString","coordinates":[[0,0]]"""), error(""""Polygon","coordinates":[[[0,0],[1,0],[0,0]]]"""),
            error(""""Polygon","coordinates":[[[0,0],[1,0],[1,1],[0,1]]]""")))
    }
}
