package com.weather.pangea.core

import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor

/**
 * One counter is shared by every tag, so ids stay unique across tags. The first id is "tag-1".
 */
private val nextId = AtomicInteger(0)

/**
 * @return A unique identifier made of [tag] and an incrementing counter.
 */
@OptIn(ExperimentalAtomicApi::class)
fun nextId(tag: String): String {
    return "$tag-${nextId.incrementAndGet()}"
}

/**
 * Interpolate between two [Int] values based on a fraction.
 *
 * @param start The first [Int].
 * @param end The second [Int].
 * @param fraction The fractional position between the first and second values.
 * @return An [Int] that is a linear interpolation between `start` and `end`.
 */
fun lerp(start: Int, end: Int, fraction: Double): Int {
    val interpolatedValue: Double = lerp(start.toDouble(), end.toDouble(), fraction)
    // Rounds toward start. For example, lerp(0, 10, 0.55) gives 5.5 and becomes 5, while lerp(10,
    // 0, 0.55) gives 4.5 and becomes 5.
    return if (start <= end) floor(interpolatedValue).toInt() else ceil(interpolatedValue).toInt()
}

/**
 * Converts an angle from radians to degrees.
 *
 * @param radians The angle in radians to be converted.
 * @return The angle converted to degrees.
 */
fun convertToDegrees(radians: Double): Double {
    return radians * 180.0 / PI
}

/**
 * Converts an angle from degrees to radians.
 *
 * @param degrees The angle in degrees to be converted.
 * @return The angle converted to radians.
 */
fun convertToRadians(degrees: Double): Double {
    return degrees / 180.0 * PI
}

/**
 * Linearly interpolates between two values.
 *
 * @param a The starting value.
 * @param b The ending value.
 * @param t The interpolation factor, typically between 0 and 1.
 * @return The interpolated value.
 */
fun lerp(a: Double, b: Double, t: Double): Double {
    // This form returns exactly b at t = 1, with no rounding drift from a + (b - a) * t.
    return a * (1.0 - t) + b * t
}

/**
 * Wraps a value to be within a specified range.
 *
 * @param value The value to wrap.
 * @param start The start of the range (inclusive).
 * @param end The end of the range (inclusive).
 * @return The wrapped value.
 */
fun wrap(value: Double, start: Double, end: Double): Double {
    val range: Double = end - start
    return when {
        range == 0.0 -> start
        value in start..end -> value
        else -> {
            // Kotlin's % keeps the dividend's sign, so adding range before the second % makes the
            // result nonnegative. For example, wrap(-190, -180, 180) gives -10, then 350, then
            // 170.
            val wrappedValue = ((value - start) % range + range) % range + start
            // A result on the boundary maps to end when the value was above the range. For
            // example, wrap(540, -180, 180) gives 180, not -180.
            if (wrappedValue == start) {
                when {
                    value <= start -> start
                    else -> end
                }
            } else {
                wrappedValue
            }
        }
    }
}
