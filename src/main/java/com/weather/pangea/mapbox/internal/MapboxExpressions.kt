/*
 * Builds Mapbox style expressions: operators that take a single argument, literals, color and
 * resampling strings, and interpolate expressions whose stops are added one by one. The builder
 * keeps its stops in a flat list and assembles the expression only when build is called. Its
 * subclasses differ only in how a stop's output becomes a Value.
 */
package com.weather.pangea.mapbox.internal

import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.visual.Interpolation

/**
 * The feature property [name]: `["get", name]`.
 */
fun get(name: String): Expression = Expression.build("get", Value.valueOf(name))

/**
 * Builds ["linear"].
 */
fun linear(): Expression = Expression.build("linear")

/**
 * Builds ["zoom"], the current zoom level used as an input.
 */
fun zoom(): Expression = Expression.build("zoom")

/**
 * The product of [factors]: `["*", ...]`.
 */
fun product(vararg factors: Expression): Expression = Expression.build("*", *factors)

fun toLiteral(value: Double): Expression = Expression.literal(value)

fun toLiteral(value: String): Expression = Expression.literal(value)

/**
 * The JVM name keeps this from clashing with toLiteral(Double), which compiles to the same static
 * signature.
 */
@JvmName("doubleToLiteral")
fun Double.toLiteral(): Expression = toLiteral(this)

/**
 * The color as a CSS `rgba(r, g, b, a)` string, the form Mapbox reads colors in.
 */
fun Int.toMapbox(): String =
    "rgba(${(this shr 16) and 0xFF}, ${(this shr 8) and 0xFF}, ${this and 0xFF}, ${(this ushr 24) / 255.0})"

/**
 * The raster resampling value of this interpolation.
 */
fun Interpolation.toMapboxRaster(): String = when (this) {
    // The when covers every interpolation, so a new one must get a value here.
    Interpolation.NEAREST -> "nearest"
    Interpolation.LINEAR -> "linear"
}

/**
 * Builds `["interpolate", interpolation, input, stop, output, ...]`; stops must be added in
 * ascending order.
 */
abstract class InterpolateExpressionBuilder<T>(
    private val interpolation: Expression,
    private val input: Expression
) {
    /**
     * Alternates stops and outputs: stop, output, stop, output.
     */
    private val stops = mutableListOf<Value>()

    /**
     * Stops are not sorted here; the caller must add them in ascending order.
     */
    fun addStop(stop: Double, output: T) {
        stops += Value.valueOf(stop)
        stops += toValue(output)
    }

    protected abstract fun toValue(output: T): Value

    /**
     * addStop(0.0, 1.0) then addStop(5.0, 0.0), with linear interpolation over zoom, gives
     * ["interpolate", ["linear"], ["zoom"], 0.0, 1.0, 5.0, 0.0].
     */
    fun build(): Expression = Expression.build("interpolate", interpolation, input, *stops.toTypedArray())
}

class DoubleInterpolateExpressionBuilder(interpolation: Expression, input: Expression) :
    InterpolateExpressionBuilder<Double>(interpolation, input) {
    override fun toValue(output: Double): Value = Value.valueOf(output)
}

class StringInterpolateExpressionBuilder(interpolation: Expression, input: Expression) :
    InterpolateExpressionBuilder<String>(interpolation, input) {
    override fun toValue(output: String): Value = Value.valueOf(output)
}

class ExpressionInterpolateExpressionBuilder(interpolation: Expression, input: Expression) :
    InterpolateExpressionBuilder<Expression>(interpolation, input) {
    /**
     * An expression is already a Value, so it nests as is.
     */
    override fun toValue(output: Expression): Value = output
}
