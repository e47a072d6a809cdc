package com.weather.pangea.time

import kotlin.time.Instant

/**
 * The [Animator]'s new [time]; [slideAmount] is how far its start time slid since the last event.
 */
data class TimeChangedEvent(val time: Instant, val slideAmount: TimeSpan)
