package com.weather.pangea.visual

/**
 * A number that is either fixed ([DoubleLiteral]) or calculated from steps ([DoubleStepList]).
 */
sealed interface CalculatedDouble

/**
 * A fixed number.
 */
data class DoubleLiteral(val value: Double) : CalculatedDouble

/**
 * Step that gives [number] at [value].
 */
data class DoubleStep(val value: Double, val number: Double)

/**
 * Numbers calculated from [steps]; the ends are extended beyond the first and last step when
 * [minimumExtended] and [maximumExtended] are set.
 */
data class DoubleStepList(
    val steps: List<DoubleStep>,
    val minimumExtended: Boolean = true,
    val maximumExtended: Boolean = true,
    val interpolation: StepListInterpolation = StepListInterpolation.LINEAR,
) : CalculatedDouble
