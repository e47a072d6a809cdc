/*
 * Handles the radius the same way as the single-point circle marker, but over a MultiGeoPoint, so
 * one radius and one style are held for the whole multi-point geometry.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.visual.ShapeStyle

class MultiCircleMarker(
    radius: Double,
    geometry: MultiGeoPoint,
    style: ShapeStyle = ShapeStyle.DEFAULT,
    sortIndex: Double = 0.0,
    id: String = nextId("multi-circle-marker")
) : AbstractOverlay(geometry, style, sortIndex, id) {
    /**
     * The constructor radius is emitted on this source right away, when it is created.
     */
    private val radiusSource: TriggerableEventSource<Double> = createEventSource<Double>().also { it.trigger(radius) }
    val radiusChanged: EventSource<Double> get() = radiusSource

    /**
     * Zero is allowed and any negative radius throws IllegalArgumentException.
     */
    val radius: Double by event(radiusSource, radius) {
        require(it >= 0) { "radius, $it, cannot be negative" }
    }


    /**
     * The base change stream is extended with radius events, each mapped to this marker.
     */
    override val changed: EventSource<Overlay> get() = super.changed.mergeWith(radiusChanged.map { this })
}
