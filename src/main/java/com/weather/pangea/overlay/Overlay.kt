/*
 * The contract every map overlay fulfills: geometry, an optional feature, style, sort index, zoom
 * range and visibility. Its changed event lets listeners react when a mutable property is set.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.Geometry
import com.weather.pangea.visual.Style

/**
 * A shape drawn on the map: its [geometry] shown with its [style].
 */
interface Overlay : Identifiable {
    /**
     * Read-only in this interface, unlike style, sortIndex, feature and zoomRange.
     */
    val geometry: Geometry

    /**
     * The feature this overlay shows, if any.
     */
    var feature: Feature?

    var style: Style

    /**
     * Overlays with a higher sort index are drawn above the others.
     */
    var sortIndex: Double

    /**
     * Triggered with this overlay when any of its properties changes.
     */
    val changed: EventSource<Overlay>

    /**
     * Read-only here; implementations decide how it is derived.
     */
    val isVisible: Boolean

    /**
     * The map zoom levels at which this overlay is shown.
     */
    var zoomRange: IntRange
}
