package com.weather.pangea.visual

import com.weather.pangea.core.PropertyDelegates

/**
 * Initializes properties of the stroke style for building [FillMapLayer].
 *
 * @property color color of the border of the filling area.
 * @property width width of the border of filling area in pixels.
 * @property opacity opacity of the border of the filling area.
 */
class StrokeStyleOptions {
    var color = MAGENTA
    /**
     * Width, opacity and blur each pass a check on assignment. Blur can only be set inside this
     * class.
     */
    var width by PropertyDelegates.precondition(1.0) { requireNonNegative(it, "width") }
    var opacity by PropertyDelegates.precondition(1.0) { requireValidOpacity(it) }
    var blur by PropertyDelegates.precondition(0.0) { requireNonNegative(it, "blur") }
        private set

    /**
     * Each with method returns this options object for chaining.
     */
    fun withColor(color: Int) = apply { this.color = color }

    fun withWidth(width: Double) = apply { this.width = width }

    fun withOpacity(opacity: Double) = apply { this.opacity = opacity }
}
