package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlin.time.Instant

/**
 * A frame of the [Animator]: its [time], the [frameRange] it covers and the [slideAmount] of the
 * start time that comes with it.
 */
open class FramePreview(
    val frame: Int,
    val time: Instant,
    val slideAmount: TimeSpan,
    val frameRange: ComparableRange<Instant>,
)

/**
 * Fired before the [Animator] moves to [frame], so layers can load it.
 */
class FrameChangingEvent(frame: Int, startTime: Instant, slideAmount: TimeSpan, range: ComparableRange<Instant>) :
    FramePreview(frame, startTime, slideAmount, range)
