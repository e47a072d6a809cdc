/*
 * Copies every text-marker setting from TextStyleOptions into one immutable data class, so two
 * styles with equal settings compare equal, and DEFAULT is that copy taken from default options.
 */
package com.weather.pangea.visual

import com.weather.pangea.core.Padding
import com.weather.pangea.core.Point

/**
 * The look of a text marker, fixed from [TextStyleOptions] when built.
 */
data class TextStyle(
    val size: Double,
    val color: Int,
    val opacity: Double,
    val font: Font,
    val offset: Point,
    val anchor: Anchor,
    val alignment: Alignment,
    val rotation: Double,
    val maximumWidth: Double,
    val lineHeight: Double,
    val letterSpacing: Double,
    val stroke: StrokeStyle?,
    val background: ImageStyle?,
    val fit: Direction,
    val padding: Padding,
) : Style {
    /**
     * Passes the options' fields in the primary constructor's exact positional order, so a new
     * property has to be added both there and here in the same place.
     */
    constructor(options: TextStyleOptions) : this(
        options.size, options.color, options.opacity, options.font, options.offset, options.anchor,
        options.alignment, options.rotation, options.maximumWidth, options.lineHeight, options.letterSpacing,
        options.stroke, options.background, options.fit, options.padding
    )

    companion object {
        val DEFAULT = TextStyle(TextStyleOptions())
    }
}
