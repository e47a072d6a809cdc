/*
 * Default sky and atmosphere values for MapboxSky. Each is wrapped as a literal, so it stays the
 * same at every zoom.
 */
package com.weather.pangea.mapbox.sky

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.visual.BLACK
import com.weather.pangea.visual.CalculatedColor
import com.weather.pangea.visual.CalculatedDouble
import com.weather.pangea.visual.ColorLiteral
import com.weather.pangea.visual.DoubleLiteral
import com.weather.pangea.visual.WHITE
import com.weather.pangea.visual.colorOfInt

/**
 * Wrapped as a DoubleLiteral, so the blend is 0.5 at every zoom.
 */
val DEFAULT_HORIZON_BLEND: CalculatedDouble = DoubleLiteral(0.5)
/**
 * The hex literal is larger than Int.MAX_VALUE, so it is a Long. toInt keeps the same 32 bits,
 * which colorOfInt reads.
 */
val DEFAULT_SKY_COLOR: CalculatedColor = ColorLiteral(colorOfInt(0xFF245CDF.toInt()))
val DEFAULT_HORIZON_COLOR: CalculatedColor = ColorLiteral(WHITE)
/**
 * Used as the default horizonRange, in the twentieths unit described on MapboxSky.
 */
val DEFAULT_HORIZON_RANGE: DoubleRange = DoubleRange(0.5, 1.0)
val DEFAULT_SPACE_COLOR: CalculatedColor = ColorLiteral(BLACK)
/**
 * Fixed at 0.15 for every zoom, like the other literal defaults.
 */
val DEFAULT_STAR_INTENSITY: CalculatedDouble = DoubleLiteral(0.15)

/**
 * The sky and atmosphere drawn above the horizon, each value either fixed or varying with the zoom.
 *
 * @property horizonRange the range of the horizon fog, in twentieths of the map's extent
 */
data class MapboxSky(
    val horizonBlend: CalculatedDouble = DEFAULT_HORIZON_BLEND,
    val skyColor: CalculatedColor = DEFAULT_SKY_COLOR,
    val horizonColor: CalculatedColor = DEFAULT_HORIZON_COLOR,
    val horizonRange: DoubleRange = DEFAULT_HORIZON_RANGE,
    val spaceColor: CalculatedColor = DEFAULT_SPACE_COLOR,
    val starIntensity: CalculatedDouble = DEFAULT_STAR_INTENSITY,
)
