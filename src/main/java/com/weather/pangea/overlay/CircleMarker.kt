/*
 * A circle overlay at a single GeoPoint. Its radius has its own event source, which is added to
 * the base class's combined change stream.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.ShapeStyle

class CircleMarker(
    radius: Double,
    geometry: GeoPoint,
    style: ShapeStyle = ShapeStyle.DEFAULT,
    sortIndex: Double = 0.0,
    id: String = nextId("circle-marker")
) : AbstractOverlay(geometry, style, sortIndex, id) {
    /**
     * The source is triggered with the constructor radius as soon as it is created, before the
     * radius delegate below is set up.
     */
    private val radiusSource: TriggerableEventSource<Double> = createEventSource<Double>().also { it.trigger(radius) }
    val radiusChanged: EventSource<Double> get() = radiusSource

    /**
     * Negative radii are rejected: 0.0 passes, while -1.0 throws IllegalArgumentException.
     */
    val radius: Double by event(radiusSource, radius) {
        require(it >= 0) { "radius, $it, cannot be negative" }
    }

    /**
     * Each read merges the base change stream with radius events mapped to this marker.
     */
    override val changed: EventSource<Overlay>
        get() = super.changed.mergeWith(
            radiusChanged.map { this })

    override fun toString() = "CircleMarker(radius=$radius), geoPoint=$geometry, id='$id'"
}
