package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan

/**
 * The [value] a transition reaches at [time] after its start.
 */
data class KeyFrame(val time: TimeSpan, val value: Double)
