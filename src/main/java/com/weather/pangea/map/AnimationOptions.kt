package com.weather.pangea.map

import kotlin.time.Duration

/**
 * How a map animates a camera change: over [duration], eased or linear.
 */
data class AnimationOptions(val duration: Duration = Duration.ZERO, val easing: Boolean = false)
