/*
 * Models a data time as an instant with a validity window around it, and groups such instants into
 * model-run sequences that can find the instant covering a requested time. filterDataTimes narrows
 * each sequence and can reset the validity of its first and last instants. The private helpers
 * unwrap DataTimeInstant, the only DataTime kind, so their when expressions need no else branch.
 */
package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.minus
import com.weather.pangea.time.plus
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * The time of some data and the range of times it stands for.
 */
sealed interface DataTime {
    val validRange: ComparableRange<Instant>
}

/**
 * Data for one [instant], valid around it as [validity] says; a forecast also has the [runtime] of its model run.
 */
data class DataTimeInstant(val instant: Instant, val validity: Validity, val runtime: Instant? = null) : DataTime {
    /**
     * An instant of 12:00 with 1 hour forward and 30 minutes backward is valid from 11:30 to 13:00
     * inclusive.
     */
    override val validRange get() = ComparableRange(instant - validity.backward, instant + validity.forward)
}

/**
 * How long data stays valid after ([forward]) and before ([backward]) its time.
 */
data class Validity(val forward: TimeSpan, val backward: TimeSpan) {
    companion object {
        /**
         * JvmField exposes these as static fields to Java callers.
         */
        @JvmField
        val INFINITE = Validity(TimeSpan(Duration.INFINITE), TimeSpan(Duration.INFINITE))

        @JvmField
        val INFINITE_FORWARD = Validity(TimeSpan(Duration.INFINITE), TimeSpan.ZERO)
    }
}

/**
 * The times of one model run (or of observations, with no [runtime]), in order.
 */
data class TimeSequence(val times: List<DataTime>, val runtime: Instant? = null) {
    /**
     * @return Of the times valid at [time], the one nearest to it, or null when none is valid.
     */
    fun findClosest(time: Instant) = times.filter { time in it.validRange }.minByOrNull { (it.instant - time).absoluteValue }
}

/**
 * Data that comes in time sequences, one of which is current.
 */
interface Temporal {
    val validity: Validity
    val sequences: List<TimeSequence>
    var currentSequence: TimeSequence?
}

/**
 * Keeps every time.
 */
internal val defaultFilter: (List<DataTime>) -> List<DataTime> = { it }

/**
 * Applies [filter] to the times of each sequence, then gives the earliest and latest times left their own validity
 * when one is set.
 */
internal fun filterDataTimes(
    data: List<TimeSequence>,
    filter: (List<DataTime>) -> List<DataTime>,
    validEarliest: Validity?,
    validLatest: Validity?
) = data.map { sequence ->
    val times = filter(sequence.times)
    // The latest case is checked first, so a sequence left with one time gets validLatest. With
    // three times, the first gets validEarliest, the last gets validLatest and the middle keeps
    // its own validity; an empty result stays empty.
    sequence.copy(times = times.mapIndexed { index, time ->
        when {
            index == times.lastIndex && validLatest != null -> time.withValidity(validLatest)
            index == 0 && validEarliest != null -> time.withValidity(validEarliest)
            else -> time
        }
    })
}

/**
 * Gives findClosest each time's instant for the distance measure.
 */
private val DataTime.instant get() = when (this) { is DataTimeInstant -> instant }

private fun DataTime.withValidity(validity: Validity) = when (this) { is DataTimeInstant -> copy(validity = validity) }
