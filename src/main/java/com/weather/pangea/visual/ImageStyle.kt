/*
 * Is an immutable image marker look, copied field by field from ImageStyleOptions. DEFAULT holds
 * whatever a default-constructed options object holds.
 */
package com.weather.pangea.visual

import com.weather.pangea.core.Point

/**
 * The look of an image marker, fixed from [ImageStyleOptions] when built.
 */
data class ImageStyle(
    val source: String,
    val anchor: Anchor,
    val offset: Point,
    val opacity: Double,
    val scale: Double,
    val rotation: Double,
) : Style {
    constructor(options: ImageStyleOptions) :
            this(options.source, options.anchor, options.offset, options.opacity, options.scale, options.rotation)

    companion object {
        val DEFAULT = ImageStyle(ImageStyleOptions())
    }
}
