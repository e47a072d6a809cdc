/*
 * Attaches a MapboxGeoLayer to a viewport as a MapboxAdapter and exposes its own LayerGroup as the
 * adapter's layer node. The layerSlot and mapboxStyle values are plain settable state, and
 * disposal is delegated to SimpleDisposable.
 */
package com.weather.pangea.mapbox.geo

import com.mapbox.maps.Style
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import kotlin.properties.Delegates

class MapboxGeoAdapter(
    private val map: AbstractMapboxViewport,
    val layer: MapboxGeoLayer,
) : MapboxAdapter, Disposable by SimpleDisposable() {
    override var layerSlot: String? = null
    /**
     * layerNode returns this same instance on every access.
     */
    internal val layerGroup = LayerGroup()

    override var mapboxStyle: Style? by Delegates.observable(null) { _, _, _ ->
    }

    override val layerNode: LayerNode get() {
        return layerGroup
    }
}
