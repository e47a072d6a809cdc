package com.weather.pangea.visual

import com.weather.pangea.core.PropertyDelegates

/**
 * Initializes properties of the fill style for building [FillMapLayer].
 *
 * @property color color of the filling area.
 * @property opacity opacity of the filling area.
 */
class FillStyleOptions {
    var pattern: String? = null
        private set
    var color = MAGENTA
    /**
     * Opacity defaults to 0.5, not the 1.0 used by the line and stroke styles. Every assignment,
     * including through withOpacity, goes through requireValidOpacity.
     */
    var opacity by PropertyDelegates.precondition(0.5) { requireValidOpacity(it) }

    /**
     * Returns this options object, so calls can be chained.
     */
    fun withColor(color: Int) = apply { this.color = color }

    fun withOpacity(opacity: Double) = apply { this.opacity = opacity }
}
