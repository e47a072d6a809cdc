/*
 * Holds the settings an overlay is created from. Only style can be changed. sortIndex and id are
 * fixed at 0.0 and null, so an overlay built from these options gets sort index 0 and, as in
 * ImageMarker, a generated id.
 */
package com.weather.pangea.overlay

import com.weather.pangea.visual.Style

/**
 * Options for creating an overlay.
 */
class OverlayOptions {
    var style: Style? = null

    val sortIndex: Double = 0.0

    /**
     * The id of the overlay, or null for a generated one.
     */
    val id: String? = null

    /**
     * Mutates and returns this same instance for chaining.
     */
    fun withStyle(style: Style?): OverlayOptions {
        // Null clears the style, so the overlay falls back to its own default.
        this.style = style
        return this
    }
}
