/*
 * Tracks a playhead as a fractional position, frameTween, within 1..length. The whole frame and
 * the tween fraction are derived from that one value. Moves and tweens both go through one setter,
 * which publishes frameChanged when the whole frame changes and frameTweened on every change.
 * Shrinking the length below the current frame pulls the playhead back to the new last frame.
 */
package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event

internal class Playhead(length: Int, frameTween: Double) {
    private val frameTweenedSource = createEventSource<Double>()
    /**
     * The starting position is clamped only from above: length 5 with 7.3 gives 5.0. A value below
     * 1 is rejected by the check in init.
     */
    private var frameTween = frameTween.coerceAtMost(length.toDouble())

    private val frameChangedSource = createEventSource<Int>()

    private val lengthChangedSource = createEventSource<Int>()
    /**
     * The block rejects lengths of zero or less with IllegalArgumentException.
     */
    var length by event(lengthChangedSource, length) { require(it > 0) { "length $it must be a positive number" } }

    init {
        require(frame > 0) { "frame $frame must be a positive number" }

        lengthChangedSource.trigger(length)
        // Keeps the frame in range: at frame 8, setting length to 5 calls move(5), which fires
        // both events.
        lengthChanged.subscribe {
            if (frame > this.length) {
                move(this.length)
            }
        }
    }

    private fun setFrameTween(frameTween: Double){
        // Setting the same value again fires no events.
        if (this.frameTween == frameTween) return
        // The whole frame is compared before the update. Going from 3.2 to 3.7 fires only
        // frameTweened. Going from 3.7 to 4.0 fires frameChanged, then frameTweened.
        val isFrameChange = frameTween.toInt() != this.frame
        this.frameTween = frameTween

        if (isFrameChange) frameChangedSource.trigger(frame)
        frameTweenedSource.trigger(frameTween)
    }

    val frameTweened: EventSource<Double> get() = frameTweenedSource

    val frameChanged: EventSource<Int> get() = frameChangedSource

    val frame get() = frameTween.toInt()

    /**
     * Fraction past the whole frame: 3.25 gives 0.25.
     */
    val tweenPercentage get() = frameTween - frame

    val lengthChanged: EventSource<Int> get() = lengthChangedSource

    fun move(frame: Int) {
        // Unlike tween, which throws IllegalArgumentException, an out-of-range frame here throws
        // IndexOutOfBoundsException.
        if (frame !in 1..length) {
            throw IndexOutOfBoundsException("The frame $frame is out of range [1, $length]")
        }

        setFrameTween(frame.toDouble())
    }

    fun tween(frameTween: Double) {
        require(frameTween in 1.0..length.toDouble()) { "The frameTween $frameTween is out of range [1, $length]" }

        setFrameTween(frameTween)
    }

    fun complete() {
        lengthChangedSource.complete()
        frameChangedSource.complete()
        frameTweenedSource.complete()
    }

}
