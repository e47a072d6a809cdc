/*
 * Is the strategy an Animator uses to carry out and pace frame changes. The animator disposes it,
 * requests a frame with changeFrame, then calls start, and consults findNextFrame before its own
 * next-frame rule.
 */
package com.weather.pangea.time

/**
 * How an [Animator] carries out its frame changes.
 */
internal interface AnimatorMode {
    fun isAnimationActive(): Boolean

    fun isAnimatingMode(): Boolean

    fun enableTweening(enabled: Boolean)

    /**
     * Begins handling frame changes.
     */
    fun start()

    /**
     * Asks for a change to [frame].
     */
    fun changeFrame(frame: Int)

    /**
     * @return The frame that comes next, or null to let the animator work it out.
     */
    fun findNextFrame(): FramePreview?

    /**
     * Drops a pending frame change, then runs [postAbortAction].
     */
    fun abort(postAbortAction: () -> Unit)

    fun abortChangeIfOutOfLoopRange(loopRange: IntRange)

    fun dispose()
}
