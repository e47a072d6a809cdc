/*
 * Wraps a kotlin Duration as a comparable value with a days-to-milliseconds constructor,
 * arithmetic and Instant operators. Equality and ordering come from the wrapped duration.
 */
package com.weather.pangea.time

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.Instant

/**
 * A span of time, e.g. `TimeSpan(minutes = 5)`.
 */
data class TimeSpan(val duration: Duration) : Comparable<TimeSpan> {

    /**
     * The units are summed, so TimeSpan(minutes = 1, seconds = 30) equals 90 seconds, and negative
     * parts subtract.
     */
    constructor(days: Long = 0, hours: Long = 0, minutes: Long = 0, seconds: Long = 0, milliseconds: Long = 0) :
            this(days.days + hours.hours + minutes.minutes + seconds.seconds + milliseconds.milliseconds)

    /**
     * The span in milliseconds, with its fraction.
     */
    val totalMilliseconds: Double get() = duration.toDouble(DurationUnit.MILLISECONDS)

    /**
     * Truncates toward zero, unlike totalMilliseconds, which keeps the fraction.
     */
    val inWholeMilliseconds: Long get() = duration.inWholeMilliseconds

    val isNegative: Boolean get() = duration.isNegative()

    val isFinite: Boolean get() = duration.isFinite()

    operator fun plus(other: TimeSpan) = TimeSpan(duration + other.duration)

    operator fun times(scale: Int) = TimeSpan(duration * scale)

    override fun compareTo(other: TimeSpan) = duration.compareTo(other.duration)

    companion object {
        val ZERO = TimeSpan(Duration.ZERO)
    }
}

/**
 * Lets an Instant be shifted directly, as in startTime + span in the animator.
 */
operator fun Instant.plus(span: TimeSpan): Instant = this + span.duration

operator fun Instant.minus(span: TimeSpan): Instant = this - span.duration
