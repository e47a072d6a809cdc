/*
 * A text overlay anchored at a GeoPoint. The text is an event-backed property whose changes join
 * the base change stream. A second constructor builds the marker from OverlayOptions instead of
 * separate arguments.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.TextStyle

class TextMarker(
    text: String,
    geometry: GeoPoint,
    style: TextStyle = TextStyle.DEFAULT,
    sortIndex: Double = 0.0,
    id: String = nextId("text-marker")
) : AbstractOverlay(geometry, style, sortIndex, id) {
    /**
     * This source is not triggered when it is created, so it fires only through the text delegate.
     */
    private val textSource: TriggerableEventSource<String> = createEventSource()
    val textChanged: EventSource<String> get() = textSource
    val text: String by event(textSource, text)

    /**
     * Each read merges the base events with text events mapped to this marker.
     */
    override val changed: EventSource<Overlay>
        get() = super.changed.mergeWith(textChanged.map { this })

    /**
     * The style is cast with as TextStyle?, so a null style falls back to TextStyle.DEFAULT, while
     * a non-text style throws ClassCastException. A null id gets a fresh text-marker id.
     */
    constructor(text: String, geometry: GeoPoint, options: OverlayOptions) : this(text,
                                                                                  geometry,
                                                                                  options.style as TextStyle? ?: TextStyle.DEFAULT,
                                                                                  options.sortIndex,
                                                                                  options.id ?: nextId("text-marker"))
}
