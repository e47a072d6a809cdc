package com.weather.pangea.visual

import com.weather.pangea.core.Point

/**
 * The offset of a marker or text when none is given: none.
 */
val DEFAULT_OFFSET = Point(0.0, 0.0)

/**
 * The font of a text when none is given.
 */
val DEFAULT_FONT = Font()

/**
 * Fails unless [opacity] is in 0..1.
 */
fun requireValidOpacity(opacity: Double) =
    require(opacity in 0.0..1.0) { "opacity $opacity must be between 0 and 1" }

/**
 * Fails when [value], named [name], is below zero.
 */
fun requireNonNegative(value: Double, name: String) =
    require(value >= 0.0) { "$name $value must not be negative" }

/**
 * Fails unless [value], named [name], is above zero.
 */
fun requirePositive(value: Double, name: String) =
    require(value > 0.0) { "$name $value must be positive" }

/**
 * Fails when [scale] is below zero.
 */
fun requireScale(scale: Double) = requireNonNegative(scale, "scale")

/**
 * Fails when [dashArray] holds a negative length.
 */
fun requireValidDashArray(dashArray: List<Number>?) =
    require(dashArray == null || dashArray.all { it.toDouble() >= 0.0 }) { "dashArray $dashArray must not hold negative lengths" }
