/*
 * Applies frame changes only on request and never advances frames itself. changeFrame pushes a
 * target frame into a state flow. A coroutine started by start() on the animator's main scope
 * handles each target in turn. Each change announces a FrameChangingEvent, waits on the animator's
 * delay, and then moves the playhead unless abort ran in the meantime. A callback that exists only
 * during that wait links abort to the in-flight change.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal class SimulatedAnimatorMode(private val animator: Animator) : AnimatorMode {

    private var frameChangeAbortCallback: ((applied: Boolean) -> Unit)? = null

    /**
     * A StateFlow keeps only the latest value and skips values equal to the current one. Targets
     * set during a running change therefore collapse to the last one. A frame set before start()
     * is still collected once start runs.
     */
    private val simulationFlow = MutableStateFlow<Int?>(null)

    private var simulationJob: Job? = null

    /**
     * True only while changeFrames runs for a collected target.
     */
    private var animationActive = false

    private val changeQueue = ArrayDeque<Any>()

    override fun isAnimationActive() = animationActive

    override fun isAnimatingMode() = false

    override fun enableTweening(enabled: Boolean) {

    }

    override fun start() {
        simulationJob = animator.mainScope.launch {
            simulationFlow.filterNotNull().collect { frame ->
                animationActive = true
                changeFrames(frame)
                animationActive = false
            }
        }
    }

    override fun changeFrame(frame: Int) {
        simulationFlow.value = frame
    }

    override fun findNextFrame(): FramePreview? {
        return null
    }

    override fun abort(postAbortAction: () -> Unit) = abort(postAbortAction, applied = true)

    /**
     * The callback is cleared before it runs, so a nested abort cannot run it twice.
     * postAbortAction runs before frameChangeAbortedSource fires, and the event fires only if a
     * change was actually pending.
     */
    private fun abort(postAbortAction: (() -> Unit)?, applied: Boolean) {
        val callback = frameChangeAbortCallback
        if (callback != null) {
            frameChangeAbortCallback = null
            callback(applied)
        }

        postAbortAction?.invoke()

        if (callback != null) {
            animator.frameChangeAbortedSource.trigger(Unit)
        }
    }

    override fun dispose() {
        changeQueue.clear()
        // The in-flight change is aborted with applied = false, and no follow-up action runs.
        abort(null, applied = false)
        simulationJob?.cancel()
    }

    override fun abortChangeIfOutOfLoopRange(loopRange: IntRange) {}

    private suspend fun changeFrames(targetFrame: Int): Boolean {
        val startTime = animator.startTime
        var movePlayhead = true
        var keepAnimating = true

        // Captures this change's local flags, so an abort during the delay stops the playhead
        // move. The flag passed in becomes keepAnimating.
        frameChangeAbortCallback = {
            movePlayhead = false
            keepAnimating = it
            animator.cancelDelay()
        }

        val frameTime = startTime + animator.calculateTimeForFrame(targetFrame)

        animator.frameChangingSource.trigger(
            FrameChangingEvent(
                frame = targetFrame,
                startTime = frameTime,
                slideAmount = animator.slidingStartTime.pendingSlideAmount,
                range = ComparableRange(
                    start = frameTime,
                    endInclusive = if (targetFrame == animator.length) {
                        // The last frame gets a range ending where it starts.
                        frameTime
                    } else {
                        // The range ends where the next frame begins. If frames 3 and 4 started at
                        // 10:00 and 10:05, frame 3's range would be 10:00..10:05.
                        startTime + animator.calculateTimeForFrame(targetFrame + 1)
                    }
                )
            )
        )

        animator.awaitDelay()

        // Cleared once the delay ends, so a later abort leaves this finished change untouched.
        frameChangeAbortCallback = null

        if (movePlayhead) {
            animator.playhead.move(targetFrame)
        }

        // True if the playhead moved, or if the abort passed applied = false. The collector in
        // start ignores the result.
        return movePlayhead || !keepAnimating
    }
}
