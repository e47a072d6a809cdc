package com.weather.pangea.time

/**
 * A part of the [Animator]'s story board: [frames] frames spread evenly over [duration], the first
 * at its start and the last at its end. A span without frames only moves the clock on.
 */
data class FrameSpan(val frames: Int, val duration: TimeSpan)
