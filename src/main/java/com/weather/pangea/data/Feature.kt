/*
 * Wraps each GeoJSON geometry kind in its own Feature subclass, which carries the raw property map
 * together with the id, drawing order and time copied from a FeatureOptions at construction.
 * FeatureClusterer is the contract for grouping features that lie near each other at a zoom level.
 */
package com.weather.pangea.data

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.Geometry
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon

/**
 * A geometry with its properties, as read from GeoJSON.
 */
sealed class Feature(val properties: Map<*, *>, options: FeatureOptions) {
    abstract val geometry: Geometry
    /**
     * Copied when the feature is built, so later changes to the options object do not reach it.
     */
    val id = options.id
    val zIndex = options.zIndex
    val time = options.time

    /**
     * The bounds of the geometry.
     */
    val bounds get() = geometry.bounds
}

/**
 * Each subclass narrows geometry to one geometry type, so callers can branch on the feature class
 * to reach a typed geometry.
 */
class PointFeature(override val geometry: GeoPoint, properties: Map<*, *>, options: FeatureOptions = FeatureOptions()) : Feature(properties, options)

class LineFeature(override val geometry: GeoLine, properties: Map<*, *>, options: FeatureOptions = FeatureOptions()) : Feature(properties, options)

class PolygonFeature(override val geometry: GeoPolygon, properties: Map<*, *>, options: FeatureOptions = FeatureOptions()) : Feature(properties, options)

class MultiPointFeature(override val geometry: MultiGeoPoint, properties: Map<*, *>, options: FeatureOptions = FeatureOptions()) : Feature(properties, options)

class MultiLineFeature(override val geometry: MultiGeoLine, properties: Map<*, *>, options: FeatureOptions = FeatureOptions()) : Feature(properties, options)

class MultiPolygonFeature(override val geometry: MultiGeoPolygon, properties: Map<*, *>, options: FeatureOptions = FeatureOptions()) : Feature(properties, options)

/**
 * What a [Feature] is built with besides its geometry and properties.
 */
class FeatureOptions {
    /**
     * nextId is called once per options object, so features built from one shared options object
     * share its id.
     */
    var id: String = nextId("feature")

    /**
     * Features with a higher zIndex are drawn above the others.
     */
    var zIndex: Double = 0.0
    /**
     * Null when the feature has no time.
     */
    var time: DataTime? = null
}

/**
 * Groups features that lie close together at a zoom level.
 */
interface FeatureClusterer {
    /**
     * @return The groups; a feature that joins no group comes back alone.
     */
    fun cluster(features: Collection<Feature>, zoomLevel: Double): List<List<Feature>>
}
