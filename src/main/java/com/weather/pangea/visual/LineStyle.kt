/*
 * Is an immutable line look, copied field by field from LineStyleOptions, with the dash array and
 * pattern name passed through as given.
 */
package com.weather.pangea.visual

/**
 * The look of a line, fixed from [LineStyleOptions] when built.
 */
data class LineStyle(
    val color: Int,
    val width: Double,
    val opacity: Double,
    val offset: Double,
    val blur: Double,
    val cap: LineCap,
    val join: LineJoin,
    val dashArray: List<Number>?,
    val pattern: String?,
) : Style {
    constructor(options: LineStyleOptions) : this(
        options.color, options.width, options.opacity, options.offset, options.blur, options.cap, options.join,
        options.dashArray, options.pattern
    )
}
