/*
 * Base class for map overlays. Geometry, style, sort index, visibility and zoom range are each
 * delegated to event(...), which is given its own triggerable source and a starting value. Each
 * source is shown publicly as a read-only EventSource, so listeners can subscribe to one property
 * or, through changed, to all of them. Subclasses pass their values up through the protected
 * constructor and add their own sources by overriding changed.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.merge
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.Geometry
import com.weather.pangea.visual.Style
import kotlin.ranges.IntRange

abstract class AbstractOverlay protected constructor(
    geometry: Geometry,
    style: Style,
    sortIndex: Double,
    final override val id: String,
    private val adjustAntimeridianEnabled: Boolean = true
) : Overlay, Identifiable {
    private val geometrySource: TriggerableEventSource<Geometry> = createEventSource()
    val geometryChanged: EventSource<Geometry> get() = geometrySource

    override val geometry: Geometry by event(geometrySource, geometry)

    final override var feature: Feature? = null

    private val styleSource: TriggerableEventSource<Style> = createEventSource()
    val styleChanged: EventSource<Style> get() = styleSource

    final override var style: Style by event(styleSource, style)

    private val sortIndexSource: TriggerableEventSource<Double> = createEventSource()
    val sortIndexChanged: EventSource<Double> get() = sortIndexSource

    final override var sortIndex: Double by event(sortIndexSource, sortIndex)

    /**
     * This is a custom getter, so each read builds a new merge of the five property sources. Every
     * event is mapped to this overlay, so subscribers get the overlay itself rather than the new
     * value.
     */
    override val changed: EventSource<Overlay> get() = merge(geometryChanged,
                                                    styleChanged,
                                                    sortIndexChanged,
                                                    visibilityChanged,
                                                    zoomRangeChanged).map { this }

    private val visibilitySource: TriggerableEventSource<Boolean> = createEventSource()
    val visibilityChanged: EventSource<Boolean> get() = visibilitySource

    final override val isVisible: Boolean by event(visibilitySource, true)

    private val zoomRangeSource: TriggerableEventSource<IntRange> = createEventSource()
    val zoomRangeChanged: EventSource<IntRange> get() = zoomRangeSource

    /**
     * The range starts at 0..25 and the block checks every new value. For example, 5..3 is empty
     * and fails the first require, -1..4 fails the second, and 0..0 passes. A failed require
     * throws IllegalArgumentException.
     */
    final override var zoomRange: IntRange by event(zoomRangeSource, 0..25) {
        require(!it.isEmpty()) { "$it must have start <= endInclusive" }

        require(it.first >= 0) { "zoomRange, $it, cannot contain negative values" }
    }
}
