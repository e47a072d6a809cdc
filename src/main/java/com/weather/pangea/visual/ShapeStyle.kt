/*
 * Pairs optional fill and outline styles into one immutable Style, with a default built from
 * default options.
 */
package com.weather.pangea.visual

/**
 * The look of a shape: its [fill] and its outline [stroke], each left out when null.
 */
data class ShapeStyle(val fill: FillStyle?, val stroke: StrokeStyle?) : Style {
    companion object {
        val DEFAULT = ShapeStyle(FillStyle(FillStyleOptions()), StrokeStyle(StrokeStyleOptions()))
    }
}
