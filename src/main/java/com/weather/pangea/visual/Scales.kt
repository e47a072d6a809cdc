/*
 * Groups zoom-dependent size factors for map features, one class per kind of feature. Every factor
 * defaults to the shared literal 1.0, so a DEFAULT scale leaves sizes unchanged. Any factor can
 * instead be a step list.
 */
package com.weather.pangea.visual

/**
 * One shared instance serves as the default for every factor below.
 */
private val UNSCALED = DoubleLiteral(1.0)

/**
 * Zoom-based factors for the sizes of circle markers.
 */
data class CircleScale(
    val radius: CalculatedDouble = UNSCALED,
    val stroke: CalculatedDouble = UNSCALED,
    val strokeBlur: CalculatedDouble = UNSCALED,
) {
    companion object {
        /**
         * Equals any scale built with no arguments, since data classes compare by value.
         */
        val DEFAULT = CircleScale()
    }
}

/**
 * Zoom-based factors for the sizes of lines.
 */
data class LineScale(
    val width: CalculatedDouble = UNSCALED,
    val offset: CalculatedDouble = UNSCALED,
    val blur: CalculatedDouble = UNSCALED,
) {
    companion object {
        val DEFAULT = LineScale()
    }
}

/**
 * Zoom-based factor for the size of images.
 */
data class ImageScale(val scale: CalculatedDouble = UNSCALED) {
    companion object {
        val DEFAULT = ImageScale()
    }
}

/**
 * Zoom-based factors for the outlines of polygons.
 */
data class PolygonScale(
    val strokeWidth: CalculatedDouble = UNSCALED,
    val strokeBlur: CalculatedDouble = UNSCALED,
) {
    companion object {
        val DEFAULT = PolygonScale()
    }
}

/**
 * Zoom-based factors for the sizes of texts.
 */
data class TextScale(
    val size: CalculatedDouble = UNSCALED,
    val lineHeight: CalculatedDouble = UNSCALED,
    val letterSpacing: CalculatedDouble = UNSCALED,
    val maximumWidth: CalculatedDouble = UNSCALED,
    val strokeWidth: CalculatedDouble = UNSCALED,
    val backgroundScale: CalculatedDouble = UNSCALED,
) {
    companion object {
        val DEFAULT = TextScale()
    }
}
