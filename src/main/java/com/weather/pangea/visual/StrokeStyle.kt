/*
 * Copies an outline's color, width, opacity and blur out of options into an immutable value
 * compared by content.
 */
package com.weather.pangea.visual

/**
 * The look of an outline, fixed from [StrokeStyleOptions] when built.
 */
data class StrokeStyle(val color: Int, val width: Double, val opacity: Double, val blur: Double) {
    constructor(options: StrokeStyleOptions) : this(options.color, options.width, options.opacity, options.blur)
}
