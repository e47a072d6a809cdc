package com.weather.pangea.time

import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The time now.
 */
val currentTime: Instant get() = Clock.System.now()

/**
 * @return The time now.
 */
@JvmName("now")
fun getCurrentTime(): Instant = currentTime

/**
 * @return The span from [start] to [end], negative when [end] is earlier.
 */
fun timeSpanFrom(end: Instant, start: Instant) = TimeSpan(end - start)

/**
 * @return The span between [first] and [second], whichever is earlier.
 */
fun difference(first: Instant, second: Instant) = TimeSpan((first - second).absoluteValue)
