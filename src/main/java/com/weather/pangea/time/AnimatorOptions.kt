/*
 * Holds the settings an animator is configured with: nullable rates, flags for looping, sliding
 * and tweening, a start time, a storyboard of instants, a refresh flow, the starting frame and
 * fractional frame, and a tweening rate. Equality and hashing cover every setting except
 * coroutineContext and systemRefreshFlow, so options that differ only in those compare equal.
 */
package com.weather.pangea.time

import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

class AnimatorOptions {

    var dwellRate: TimeSpan? = null
        private set

    var loopingEnabled: Boolean = true
        private set

    var playRate: TimeSpan? = null
        private set

    var slidingRate: TimeSpan? = null
        private set

    var slidingEnabled: Boolean = true
        private set

    var startTime: Instant? = null
        private set

    /**
     * Unlike the other settings, its setter is public, and it takes no part in equals or hashCode.
     */
    var coroutineContext: CoroutineContext? = null

    var storyBoard: List<Instant>? = null
        private set

    var systemRefreshFlow: Flow<Any>? = null
        private set

    var tweeningEnabled: Boolean = false
        private set

    var frame: Int = 1
        private set

    /**
     * This is computed once at construction from frame's default, so it starts at 1.0 and does not
     * track later values of frame.
     */
    var frameTween: Double = frame.toDouble()
        private set

    var tweeningRate: TimeSpan = DEFAULT_TWEENING_RATE
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimatorOptions) return false
        if (dwellRate != other.dwellRate) return false
        if (frame != other.frame) return false
        if (frameTween != other.frameTween) return false
        if (loopingEnabled != other.loopingEnabled) return false
        if (playRate != other.playRate) return false
        if (slidingEnabled != other.slidingEnabled) return false
        if (slidingRate != other.slidingRate) return false
        if (startTime != other.startTime) return false
        if (storyBoard != other.storyBoard) return false
        if (tweeningEnabled != other.tweeningEnabled) return false
        if (tweeningRate != other.tweeningRate) return false
        return true
    }

    override fun hashCode(): Int {
        // Null fields hash as 0 through Kotlin's nullable hashCode. The fields combined here are
        // exactly those that equals compares, so equal options always hash alike.
        var result = dwellRate.hashCode()
        result = 31 * result + frame.hashCode()
        result = 31 * result + frameTween.hashCode()
        result = 31 * result + loopingEnabled.hashCode()
        result = 31 * result + playRate.hashCode()
        result = 31 * result + slidingEnabled.hashCode()
        result = 31 * result + slidingRate.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + storyBoard.hashCode()
        result = 31 * result + tweeningEnabled.hashCode()
        result = 31 * result + tweeningRate.hashCode()
        return result
    }
}
