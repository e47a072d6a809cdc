/*
 * Converts between Pangea's calculated doubles and colors and Mapbox interpolate-on-zoom
 * expressions, in both directions. The emitting functions turn literals or linear step lists into
 * Mapbox expressions. The parsing functions pass every element of a raw expression list through a
 * caller-supplied valueMapper and build literals, Palettes or DoubleStepLists from the results.
 * Step values are kept one above Mapbox zoom: parsing adds 1 and emitting subtracts 1, so a round
 * trip keeps them. Parse failures are logged and reported as null.
 */
package com.weather.pangea.mapbox

import androidx.annotation.ColorInt
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.core.nextFloatDown
import com.weather.pangea.core.nextFloatUp
import com.weather.pangea.mapbox.internal.DoubleInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.ExpressionInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.StringInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.linear
import com.weather.pangea.mapbox.internal.product
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.toMapbox
import com.weather.pangea.mapbox.internal.zoom
import com.weather.pangea.visual.CalculatedColor
import com.weather.pangea.visual.CalculatedDouble
import com.weather.pangea.visual.ColorLiteral
import com.weather.pangea.visual.ColorStep
import com.weather.pangea.visual.DoubleLiteral
import com.weather.pangea.visual.DoubleStep
import com.weather.pangea.visual.DoubleStepList
import com.weather.pangea.visual.Palette
import com.weather.pangea.visual.StepListInterpolation
import com.weather.pangea.visual.colorOfCssString
import com.weather.pangea.visual.colorOfRgba

/**
 * Builds a Mapbox expression for a double that varies with zoom. fallback is the value shown
 * outside a step list whose ends are not extended.
 */
internal fun CalculatedDouble.toZoomExpression(fallback: Double) = when (this) {
    is DoubleLiteral -> toLiteral(this.value)
    is DoubleStepList -> {
        // Only linear step lists can become an interpolate expression; any other interpolation
        // throws IllegalArgumentException.
        require(interpolation == StepListInterpolation.LINEAR) {
            "$interpolation is not supported for zoom based expressions"
        }
        // A single step extended both ways is constant at every zoom, so a plain literal replaces
        // the interpolation.
        if (steps.size == 1 && minimumExtended && maximumExtended) {
            toLiteral(steps.first().number)
        } else {
            DoubleInterpolateExpressionBuilder(linear(), zoom()).apply {
                if (!minimumExtended) {
                    // A fallback stop placed just below the first stop keeps the stop inputs
                    // strictly ascending. It also makes the value drop to fallback below the range
                    // with almost no ramp.
                    addStop(nextFloatDown(steps.first().value - 1), fallback)
                }
                steps.forEach {
                    // Steps (6, 2.0) and (10, 4.0), with fallback 0 and no extension, give these
                    // stops: just under 5 -> 0, 5 -> 2, 9 -> 4, and just over 9 -> 0.
                    addStop(it.value - 1, it.number)
                }
                if (!maximumExtended) {
                    addStop(nextFloatUp(steps.last().value - 1), fallback)
                }
            }.build()
        }
    }
}

@Suppress("ComplexMethod")
internal fun fromZoomValueToCalculatedColor(
    colorValue: Any?,
    valueMapper: (Any?) -> Any?
): CalculatedColor? = try {
    when (colorValue) {
        is List<*> -> {
            // The first element, after mapping, names the operator. Only rgba and interpolate
            // lists are understood; any other operator yields null.
            val method = colorValue.firstOrNull().let(valueMapper)
            when (method) {
                "rgba" -> ColorLiteral(toColor(colorValue, valueMapper))
                "interpolate" -> {
                    convertToPalette(valueMapper, colorValue)
                }
                else -> null
            }
        }
        is String -> {
            colorOfCssString(colorValue)?.let { ColorLiteral(it) }
        }
        else -> null
    }
} catch (e: Exception) {
    // Any exception while parsing, such as a failed Number cast or a too-short rgba list, is
    // logged at Error severity when the configured minimum allows it. The result is then null.
    val severity = Severity.Error
    if (PangeaLogConfig.minSeverity <= severity) {
        val tag = "${PangeaLogConfig.tag}: MapboxStyle"
        PangeaLogConfig.logWriterList.forEach { it.log(severity, "Unable to parse color expression", tag, e) }
    }
    null
}

@Suppress("ComplexMethod")
internal fun fromZoomValueToCalculatedDouble(
    property: Any?,
    valueMapper: (Any?) -> Any?
): CalculatedDouble? = try {
    when (property) {
        is List<*> -> {
            // An interpolate list needs at least an operator, an interpolation type, an input and
            // one stop pair. Shorter lists are rejected before their parts are indexed.
            val method = property.takeIf { it.size >= 5 }?.let { valueMapper(it.first()) }
            when (method) {
                "interpolate" -> {
                    convertToStepList(valueMapper, property)
                }
                else -> null
            }
        }
        is Double -> DoubleLiteral(property)
        else -> null
    }
} catch (e: Exception) {
    val severity = Severity.Error
    if (PangeaLogConfig.minSeverity <= severity) {
        val tag = "${PangeaLogConfig.tag}: MapboxStyle"
        PangeaLogConfig.logWriterList.forEach { it.log(severity, "Unable to parse double expression", tag, e) }
    }
    null
}

/**
 * Multiplies this expression by a scale factor that may vary with zoom. It uses the same
 * one-above-zoom step convention as toZoomExpression.
 */
internal fun Expression.zoomScale(scaleFactor: CalculatedDouble): Expression {
    return when (scaleFactor) {
        is DoubleLiteral -> {
            // A factor of exactly 1.0 returns the expression unchanged instead of wrapping it in a
            // product.
            if (scaleFactor.value == 1.0) {
                this
            } else {
                product(toLiteral(scaleFactor.value), this)
            }
        }
        is DoubleStepList -> {
            require(scaleFactor.interpolation == StepListInterpolation.LINEAR) {
                "${scaleFactor.interpolation} is not supported for zoom based expressions"
            }
            if (scaleFactor.steps.size == 1 && scaleFactor.minimumExtended && scaleFactor.maximumExtended) {
                product(toLiteral(scaleFactor.steps.first().number), this)
            } else {
                ExpressionInterpolateExpressionBuilder(linear(), zoom()).apply {
                    if (!scaleFactor.minimumExtended) {
                        // Outside a non-extended range the expression is left unscaled, which acts
                        // as a factor of 1. For example, a step (6, 2.0) gives the plain
                        // expression just below zoom 5 and doubles it at zoom 5.
                        addStop(nextFloatDown(scaleFactor.steps.first().value - 1), this@zoomScale)
                    }
                    scaleFactor.steps.forEach {
                        addStop(it.value - 1, product(toLiteral(it.number), this@zoomScale))
                    }
                    if (!scaleFactor.maximumExtended) {
                        addStop(nextFloatUp(scaleFactor.steps.last().value - 1), this@zoomScale)
                    }
                }.build()
            }
        }
    }
}

/**
 * Builds a Mapbox color expression that varies with zoom. nullValue is the color int used outside
 * a Palette whose ends are not extended.
 */
internal fun CalculatedColor.toZoomExpression(@ColorInt nullValue: Int) = when (this) {
    is ColorLiteral -> toMapboxLiteral(this.value)
    is Palette -> {
        require(interpolation == StepListInterpolation.LINEAR) {
            "$interpolation is not supported for zoom based expressions"
        }
        if (colors.size == 1 && minimumExtended && maximumExtended) {
            toMapboxLiteral(colors.first().color)
        } else {
            StringInterpolateExpressionBuilder(linear(), zoom()).apply {
                if (!minimumExtended) {
                    addStop(nextFloatDown(colors.first().value - 1), nullValue.toMapbox())
                }
                colors.forEach {
                    addStop(it.value - 1, it.color.toMapbox())
                }
                if (!maximumExtended) {
                    addStop(nextFloatUp(colors.last().value - 1), nullValue.toMapbox())
                }
            }.build()
        }
    }
}

/**
 * Accepts only interpolate expressions whose type is [linear] and whose input is [zoom]. Because
 * getOrNull is used, short lists fall through to null instead of throwing.
 */
@Suppress("ComplexMethod")
private fun convertToPalette(
    valueMapper: (Any?) -> Any?,
    colorValue: List<*>
): Palette? {
    val interpolation = colorValue.getOrNull(1).let(valueMapper)
    val isLinear = (interpolation is List<*> && interpolation.size == 1 && valueMapper(interpolation.first()) == "linear")
    val input = colorValue.getOrNull(2).let(valueMapper)
    val isZoom = (input is List<*> && input.size == 1 && valueMapper(input.first()) == "zoom")
    if (isLinear && isZoom) {
        return calculatePalette(colorValue, valueMapper)
    }
    return null
}

@Suppress("ComplexMethod")
private fun calculatePalette(colorValue: List<*>, valueMapper: (Any?) -> Any?): Palette? {
    val colorStepList = mutableListOf<ColorStep>()
    (3 until colorValue.lastIndex step 2).forEach { index ->
        val zoomValue = colorValue[index].let(valueMapper) as Number
        val colorExpression = colorValue[index + 1].let(valueMapper)
        // A stop whose color is neither an rgba list nor a parsable CSS string is skipped. The
        // Palette may therefore hold fewer stops than the expression.
        when (colorExpression) {
            is List<*> -> {
                val method = colorExpression.firstOrNull().let(valueMapper)
                when (method) {
                    "rgba" -> colorStepList.add(
                        ColorStep(zoomValue.toDouble() + 1, toColor(colorExpression, valueMapper))
                    )
                    else -> null
                }
            }
            is String -> {
                colorOfCssString(colorExpression)?.let {
                    colorStepList.add(ColorStep(zoomValue.toDouble() + 1, it))
                }
            }
            else -> null
        }
    }
    // A parsed Palette is not extended at either end. When no stop was usable, the result is null.
    if (colorStepList.isNotEmpty()) {
        return Palette(colorStepList, minimumExtended = false, maximumExtended = false)
    }
    return null
}

// Reads an ["rgba", r, g, b, alpha] expression into a color int.
private fun toColor(color: List<*>, valueMapper: (Any?) -> Any?): Int {
    // The color channels are truncated to Int while alpha keeps its fraction. A list shorter than
    // five elements throws IndexOutOfBoundsException.
    val r = (valueMapper(color[1]) as Number).toInt()
    val g = (valueMapper(color[2]) as Number).toInt()
    val b = (valueMapper(color[3]) as Number).toInt()
    val alpha = (valueMapper(color[4]) as Number).toDouble()
    return colorOfRgba(r, g, b, alpha)
}

@Suppress("ComplexMethod")
private fun convertToStepList(valueMapper: (Any?) -> Any?, property: List<*>): DoubleStepList? {
    val interpolation = property[1].let(valueMapper)
    val isLinear = (interpolation is List<*> && interpolation.size == 1 && valueMapper(interpolation.first()) == "linear")
    val input = property[2].let(valueMapper)
    val isZoom = (input is List<*> && input.size == 1 && valueMapper(input.first()) == "zoom")
    if (isLinear && isZoom) {
        return calculateDoubleStepList(property, valueMapper)
    }
    return null
}

@Suppress("ComplexMethod")
private fun calculateDoubleStepList(property: List<*>, valueMapper: (Any?) -> Any?): DoubleStepList? {
    val stepList = mutableListOf<DoubleStep>()
    (3 until property.lastIndex step 2).forEach { index ->
        val zoomValue = property[index].let(valueMapper)
        val doubleValue = property[index + 1].let(valueMapper)
        when {
            // Only Double inputs and outputs are kept; an Int stop such as 5 is dropped rather
            // than converted.
            zoomValue is Double && doubleValue is Double -> {
                stepList.add(DoubleStep(zoomValue + 1, doubleValue))
            }
        }
    }
    if (stepList.isNotEmpty()) {
        // As with Palettes, the parsed list is not extended at either end, and an empty result
        // becomes null.
        return DoubleStepList(stepList, minimumExtended = false, maximumExtended = false)
    }
    return null
}

private fun toMapboxLiteral(@ColorInt color: Int) = toLiteral(color.toMapbox())
