/*
 * Animates a number through key frames by polling the uptime clock about every 16 ms on a
 * coroutine and handing each interpolated value to the callback. The loop and resume share
 * elapsedMillis, so stop keeps the position, resume continues from it, and start resets it. With
 * looping off, the loop sends the final value once and ends. With looping on, time wraps around
 * the largest key frame time.
 */
package com.weather.pangea.transition

import android.os.SystemClock
import com.weather.pangea.core.lerp
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val FRAME_INTERVAL_MILLIS = 16L

/**
 * Moves a number from [initialValue] through [keyFrames] (in time order), interpolating linearly,
 * and hands each value to [onUpdate] on [coroutineContext] (the main thread when null).
 */
class DoubleTransition(
    private val initialValue: Double,
    private val keyFrames: List<KeyFrame>,
    private var loopingEnabled: Boolean,
    coroutineContext: CoroutineContext?,
    private val onUpdate: (Double) -> Unit,
) : Transition {
    private val scope = CoroutineScope(SupervisorJob() + (coroutineContext ?: Dispatchers.Main))
    /**
     * The largest key frame time sets the length. With no key frames it is 0, so a non-looping
     * play sends initialValue once and ends.
     */
    private val lengthMillis = keyFrames.maxOfOrNull { it.time.totalMilliseconds } ?: 0.0
    private var elapsedMillis = 0.0
    private var job: Job? = null

    override val isPlaying: Boolean get() = job?.isActive == true

    override var isDisposed: Boolean = false
        private set

    override fun start() {
        stop()
        elapsedMillis = 0.0
        resume()
    }

    override fun stop() {
        job?.cancel()
        job = null
    }

    override fun resume() {
        if (isPlaying || isDisposed) return
        // Back-dating the start by the time already played lets the position continue from where
        // stop left it.
        val resumedAt = SystemClock.uptimeMillis() - elapsedMillis
        job = scope.launch {
            while (true) {
                elapsedMillis = SystemClock.uptimeMillis() - resumedAt
                // Once ended, the value is taken at the length rather than at the overshoot, so
                // the last update is exactly the end value.
                val ended = !loopingEnabled && elapsedMillis >= lengthMillis
                onUpdate(valueAt(if (ended) lengthMillis else elapsedMillis))
                if (ended) break
                delay(FRAME_INTERVAL_MILLIS)
            }
        }
    }

    override fun setLoopingEnabled(enabled: Boolean) {
        loopingEnabled = enabled
    }

    override fun dispose() {
        stop()
        scope.cancel()
        isDisposed = true
    }

    private fun valueAt(elapsed: Double): Double {
        // Example: with a length of 1000 ms and looping on, an elapsed time of 2300 gives 300.
        val time = if (loopingEnabled && lengthMillis > 0.0) elapsed % lengthMillis else elapsed
        var fromTime = 0.0
        var fromValue = initialValue
        for (keyFrame in keyFrames) {
            val toTime = keyFrame.time.totalMilliseconds
            // Example: with an initial value of 0 and a key frame of 10 at 1000 ms, a time of 250
            // gives 2.5. A key frame at time 0 is never interpolated toward; it only becomes the
            // next starting value.
            if (time < toTime) return lerp(fromValue, keyFrame.value, (time - fromTime) / (toTime - fromTime))
            fromTime = toTime
            fromValue = keyFrame.value
        }
        return fromValue
    }
}
