package com.weather.pangea.visual

import kotlin.LazyThreadSafetyMode.PUBLICATION
import kotlin.math.floor
import kotlin.math.pow

/**
 * Color palette that represents colors used for [MapLayer].
 *
 * @param [colors] array of [ColorStep]s that represent range and color.
 * @param [minimumExtended] represents will be extend colors at left side of [colors] array.
 * @param [maximumExtended] represents will be extend colors at right side of [colors] array.
 * @param [interpolation] defines what interpolation will be used between the map's colors.
 * @param [precision] number of digits after comma for values of [colors]. Will be 0 by default.
 */
class Palette(
    colors: List<ColorStep>,
    val minimumExtended: Boolean = true,
    val maximumExtended: Boolean = true,
    val interpolation: StepListInterpolation = StepListInterpolation.LINEAR,
    private val precision: Int = 0
): CalculatedColor {

    val colors: List<ColorStep>
    private val valueMultiplier = 10.0.pow(precision)

    init {
        // An empty step list is rejected here, so colors always holds at least one step.
        require(colors.isNotEmpty()) { "Must have at least one step" }

        // Values are compared exactly as Doubles, so 1.0 and 1.0000001 count as distinct steps.
        require(colors.distinctBy { it.value }.size == colors.size) {
            "Color values should be unique. Current colors: $colors"
        }

        // Steps are stored in ascending value order whatever the input order. Two palettes built
        // from the same steps in different orders are therefore equal.
        this.colors = colors.sortedBy { it.value }
    }

    /**
     * PUBLICATION may compute this more than once under concurrent first access, but only one list
     * is kept. The mapping is pure, so each result is the same.
     */
    private val preciseColors: List<ColorStep> by lazy(PUBLICATION) {
        // Values are scaled and floored. With precision 2, 1.237 becomes 123.0; with precision 0,
        // -0.5 becomes -1.0. Distinct values can collapse: at precision 0, 1.2 and 1.7 both become
        // 1.0.
        this@Palette.colors.map { it.copy(value = floor(it.value * valueMultiplier)) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || Palette::class.java != other::class.java) return false
        other as Palette
        if (colors != other.colors) return false
        if (minimumExtended != other.minimumExtended) return false
        if (maximumExtended != other.maximumExtended) return false
        if (interpolation != other.interpolation) return false
        if (precision != other.precision) return false
        return true
    }

    /**
     * Uses the same five fields as equals, so equal palettes hash alike.
     */
    override fun hashCode() =
        31 * (31 * (31 * (31 * colors.hashCode() + minimumExtended.hashCode()) +
                maximumExtended.hashCode()) + interpolation.hashCode()) + precision

    override fun toString() =
        "Palette(" +
                "colors=$colors, " +
                "minimumColorExtended=$minimumExtended, " +
                "maximumColorExtended=$maximumExtended, " +
                "interpolation=$interpolation, " +
                "precision=$precision" +
        ")"
}
