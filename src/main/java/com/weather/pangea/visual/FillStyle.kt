/*
 * Copies the color, opacity and pattern of a FillStyleOptions into an immutable value.
 */
package com.weather.pangea.visual

/**
 * The look of a filled area, fixed from [FillStyleOptions] when built.
 */
data class FillStyle(val color: Int, val opacity: Double, val pattern: String?) {
    constructor(options: FillStyleOptions) : this(options.color, options.opacity, options.pattern)
}
