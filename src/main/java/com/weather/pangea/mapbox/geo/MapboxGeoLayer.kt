/*
 * A base layer drawn by Mapbox layers of its own. It is created with full opacity, the default
 * zoom and time ranges and both flags false, and has no adapter until one is set.
 */
package com.weather.pangea.mapbox.geo

import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerAdapter

/**
 * A layer drawn by Mapbox layers of its own, kept in the group of its [MapboxGeoAdapter].
 */
abstract class MapboxGeoLayer(id: String) :
    Layer(id, 1.0, DEFAULT_ZOOM_RANGE, DEFAULT_TIME_RANGE, false, false) {
    override var adapter: LayerAdapter? = null
}
