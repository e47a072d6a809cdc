/*
 * Holds small value types used across the engine. Definable separates a value that was never set
 * from a set null, and Maybe lets events carry null. The file also defines ranges over doubles and
 * over comparable values, with time helpers that work on Instant, along with screen geometry, tile
 * identity and float-step helpers.
 */
package com.weather.pangea.core

import com.weather.pangea.time.TimeSpan
import java.util.Locale
import kotlin.time.Instant

/**
 * A value that may be left undefined, which is distinct from a defined null.
 */
class Definable<out T> private constructor(private val value: T?, val defined: Boolean) {
    /** A defined [value]. */
    constructor(value: T) : this(value, true)

    val undefined: Boolean get() = !defined

    /** @return The value, which must be defined. */
    @Suppress("UNCHECKED_CAST")
    fun get(): T = if (defined) value as T else throw NoSuchElementException("Value is undefined")

    internal companion object {
        // One shared instance typed Nothing serves as Definable<T> for every T because T is
        // declared out; get on it throws.
        val UNDEFINED = Definable<Nothing>(null, false)
    }
}

/** @return An undefined [Definable]. */
fun <T> undefined(): Definable<T> = Definable.UNDEFINED

/** @return The value if defined, else [default]. */
fun <T> Definable<T>.getOrDefault(default: T): T = if (defined) get() else default

/**
 * A possibly null [value], for events that may carry null.
 */
data class Maybe<out T>(val value: T?)

/**
 * A closed range of doubles from [start] to [endInclusive]; empty when start is after the end.
 */
data class DoubleRange(override val start: Double, override val endInclusive: Double) : ClosedFloatingPointRange<Double> {
    val first: Double get() = start
    val last: Double get() = endInclusive

    /**
     * ClosedFloatingPointRange uses this for both emptiness and contains, so a NaN bound makes the
     * range empty and a NaN value is never contained.
     */
    override fun lessThanOrEquals(a: Double, b: Double): Boolean = a <= b
}

/**
 * A closed range of comparable values from [start] to [endInclusive]; empty when start is after the end.
 */
data class ComparableRange<T : Comparable<T>>(override val start: T, override val endInclusive: T) : ClosedRange<T> {
    /** @return Whether [time] lies in the range. */
    fun isTimeAllowed(time: T): Boolean = time in this

    /** @return Whether the range spans all time. */
    fun isInfinite(): Boolean = start == Instant.DISTANT_PAST && endInclusive == Instant.DISTANT_FUTURE

    /** @return This time range moved by [amount]; distant past and future ends stay. */
    @Suppress("UNCHECKED_CAST")
    fun slide(amount: TimeSpan): ComparableRange<T> {
        // T must be Instant for this to work: every end except the distant past and the distant
        // future is cast and shifted. Sliding 10:00 to 11:00 by one hour gives 11:00 to 12:00, and
        // distant past to 10:00 gives distant past to 11:00.
        fun move(end: T): T = if (end == Instant.DISTANT_PAST || end == Instant.DISTANT_FUTURE) end
        else ((end as Instant) + amount.duration) as T
        return ComparableRange(move(start), move(endInclusive))
    }
}

/** @return The overlap of [a] and [b], or null when they do not overlap. */
fun intersection(a: IntRange, b: IntRange): IntRange? =
    (maxOf(a.first, b.first)..minOf(a.last, b.last)).takeUnless { it.isEmpty() }

/** A width and height. */
data class Size(val width: Double, val height: Double)

/** A screen position in pixels. */
data class Point(val x: Double, val y: Double) {
    /**
     * Widens the floats, for callers with float coordinates.
     */
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())
}

/** Space around each side. */
data class Padding(val top: Double, val right: Double, val bottom: Double, val left: Double) {
    companion object {
        val NONE = Padding(0.0, 0.0, 0.0, 0.0)
    }
}

/** A screen rectangle. */
data class Bounds(val left: Double, val top: Double, val right: Double, val bottom: Double)

/**
 * A map tile at column [x], row [y] and zoom [z].
 */
interface Tile {
    val x: Int
    val y: Int
    val z: Int

    companion object {
        /**
         * Common tile pixel sizes.
         */
        val SIZE_256 = Size(256.0, 256.0)
        val SIZE_512 = Size(512.0, 512.0)
    }
}

/** How to round to a whole step. */
enum class Round { DOWN, NEAREST, UP }

/** @return The [Locale] for [language] and [country]. */
fun localeFor(language: String, country: String): Locale = Locale(language, country)

/** @return The next float value above [value]. */
fun nextFloatUp(value: Double): Double = Math.nextUp(value.toFloat()).toDouble()

/** @return The next float value below [value]. */
fun nextFloatDown(value: Double): Double = Math.nextDown(value.toFloat()).toDouble()

/** A stream of bytes read by the engine. */
typealias InputStream = java.io.InputStream

/** @return This stream as the engine's [InputStream]. */
fun java.io.InputStream.toPangea(): InputStream = this
