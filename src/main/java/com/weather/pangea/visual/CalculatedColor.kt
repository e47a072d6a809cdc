package com.weather.pangea.visual

/**
 * A color that is either fixed ([ColorLiteral]) or calculated from steps ([Palette]).
 */
sealed interface CalculatedColor

/**
 * A fixed color.
 */
data class ColorLiteral(val value: Int) : CalculatedColor
