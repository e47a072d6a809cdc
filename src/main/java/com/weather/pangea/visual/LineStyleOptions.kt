package com.weather.pangea.visual

import com.weather.pangea.core.PropertyDelegates

/**
 * Initializes properties of the line style for building [LineMapLayer].
 *
 * @property color color of the line.
 * @property width width of the line in pixels.
 * @property opacity opacity of the line.
 */
class LineStyleOptions {
    var offset = 0.0
        private set
    var pattern: String? = null
        private set
    var color = MAGENTA
    /**
     * Width and opacity have public setters, and each assignment still passes its check.
     */
    var width by PropertyDelegates.precondition(1.0) { requireNonNegative(it, "width") }
    var opacity by PropertyDelegates.precondition(1.0) { requireValidOpacity(it) }
    var cap = LineCap.BUTT
        private set
    var join = LineJoin.NONE
        private set
    /**
     * Null means no dash array. A non-null list must pass requireValidDashArray, and only this
     * class can set it.
     */
    var dashArray by PropertyDelegates.precondition<List<Number>?>(null) { requireValidDashArray(it) }
        private set
    var blur by PropertyDelegates.precondition(0.0) { requireNonNegative(it, "blur") }
        private set
}
