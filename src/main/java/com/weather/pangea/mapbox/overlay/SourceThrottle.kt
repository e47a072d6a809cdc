/*
 * Pushes GeoJSON text into a Mapbox style source. The non-throttled implementation adds the source
 * when it is constructed and forwards each update straight to the source's "data" property. It
 * removes the source once on dispose, and updates after that are ignored.
 */
package com.weather.pangea.mapbox.overlay

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.weather.pangea.core.Disposable

/**
 * Hands the GeoJSON of a source to the style; disposing it takes the source out.
 */
internal interface SourceThrottle : Disposable {
    /**
     * Replaces the source's GeoJSON with [features].
     */
    fun update(features: String)
}

/**
 * Adds the GeoJSON source [sourceId] holding [features] to [style] and hands over every update at once.
 */
internal class NonThrottleSourceThrottle(
    private val style: Style,
    private val sourceId: String,
    features: String,
) : SourceThrottle {
    override var isDisposed = false
        private set

    init {
        // The source is declared as a geojson source whose data is the raw GeoJSON string.
        style.addStyleSource(sourceId, Value(mapOf("type" to Value.valueOf("geojson"), "data" to Value.valueOf(features))))
    }

    override fun update(features: String) {
        if (!isDisposed) style.setStyleSourceProperty(sourceId, "data", Value.valueOf(features))
    }

    override fun dispose() {
        // The flag makes dispose idempotent, so removeStyleSource runs at most once.
        if (!isDisposed) {
            isDisposed = true
            style.removeStyleSource(sourceId)
        }
    }
}
