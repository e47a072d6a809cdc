/*
 * Plays a story board of frame spans and maps each frame number to a time offset from a start time
 * that can slide forward with the clock. A Playhead holds the current frame. Its frameChanged
 * event updates time and, while playing, asks the mode for the following frame, so playback
 * advances through this event chain. The mode paces changes using awaitDelay and cancelDelay. The
 * storyBoard and slidingRate setters restart the work that depends on them. dispose stops
 * playback, cancels the scope and completes every event source.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How often a tweening animator moves its playhead.
 */
val DEFAULT_TWEENING_RATE = TimeSpan(milliseconds = 50)

private val DEFAULT_PLAY_RATE = TimeSpan(milliseconds = 500)

/**
 * Plays the frames of a [storyBoard]: the [playhead] moves on every [playRate], dwelling [dwellRate]
 * on the last frame, and each frame stands for a [time] counted from [startTime]. Before each move,
 * [frameChanging] lets layers load the coming frame.
 */
class Animator(options: AnimatorOptions) : Disposable {
    // Defaults to the main dispatcher. SupervisorJob keeps a failing child, such as the slide
    // loop, from cancelling its siblings.
    internal val mainScope = CoroutineScope(SupervisorJob() + (options.coroutineContext ?: Dispatchers.Main))

    internal val slidingStartTime = SlidingTime(options.startTime ?: currentTime, options.slidingEnabled)

    internal val frameChangingSource = createEventSource<FrameChangingEvent>()

    internal val frameChangeAbortedSource = createEventSource<Unit>()

    private val timeChangedSource = createEventSource<TimeChangedEvent>()

    private val startedSource = createEventSource<Unit>()

    private val stoppedSource = createEventSource<Unit>()

    private val dwellRateSource = createEventSource<Maybe<TimeSpan>>()

    // The mode is given this animator, and is always driven here in the order dispose,
    // changeFrame, start.
    private val mode: AnimatorMode = SimulatedAnimatorMode(this)

    private var delayJob: Job? = null

    private var slideJob: Job? = null

    /**
     * The spans of frames played, in order. Changing it keeps the playhead within the new length.
     */
    var storyBoard: List<FrameSpan> = listOf(FrameSpan(1, TimeSpan.ZERO))
        set(value) {
            field = value
            // Playback is torn down while the playhead length changes, then restarted from the
            // next frame, so the mode never drives frames of the old board.
            val playing = isPlaying
            if (playing) mode.dispose()
            playhead.length = length
            // Not forced, so a time event fires only if the current frame's time actually moved.
            updateTime(false)
            if (playing) run()
        }

    /**
     * The number of frames in the story board, at least 1.
     */
    val length: Int get() = storyBoard.sumOf { it.frames }.coerceAtLeast(1)

    // Declared after storyBoard so that length is computed from the default board during
    // initialization.
    internal val playhead = Playhead(length, options.frameTween)

    /**
     * The time of the first frame.
     */
    var startTime: Instant
        get() = slidingStartTime.time
        set(value) {
            slidingStartTime.time = value
        }

    /**
     * Whether the start time slides forward with the clock every [slidingRate].
     */
    var slidingEnabled: Boolean
        get() = slidingStartTime.enabled
        set(value) {
            slidingStartTime.enabled = value
        }

    var slidingRate: TimeSpan? = null
        set(value) {
            field = value
            slideJob?.cancel()
            // Each new rate cancels the old loop, and null leaves none running. The loop keeps
            // ticking while sliding is disabled but only slides when it is enabled.
            slideJob = value?.let { rate ->
                mainScope.launch {
                    while (true) {
                        delay(rate.duration)
                        if (slidingEnabled) slidingStartTime.slide()
                    }
                }
            }
        }

    var playRate: TimeSpan = options.playRate ?: DEFAULT_PLAY_RATE

    /**
     * How long the last frame is shown before looping; the [playRate] when null.
     */
    var dwellRate: TimeSpan? = options.dwellRate
        set(value) {
            if (field == value) return
            field = value
            // Fires only on a real change, with the new value or null wrapped in Maybe.
            dwellRateSource.trigger(Maybe(value))
        }

    var loopingEnabled: Boolean = options.loopingEnabled

    var isPlaying: Boolean = false
        private set

    /**
     * The time of the current frame.
     */
    var time: Instant = timeOfFrame(playhead.frame)
        private set

    /**
     * From the time of the current frame to that of the next one.
     */
    val currentFrameRange: ComparableRange<Instant> get() = rangeOfFrame(playhead.frame)

    override var isDisposed: Boolean = false
        private set

    val timeChanged: EventSource<TimeChangedEvent> get() = timeChangedSource

    val frameChanged: EventSource<Int> get() = playhead.frameChanged

    val frameChanging: EventSource<FrameChangingEvent> get() = frameChangingSource

    val frameChangeAborted: EventSource<Unit> get() = frameChangeAbortedSource

    val started: EventSource<Unit> get() = startedSource

    val stopped: EventSource<Unit> get() = stoppedSource

    val dwellRateChanged: EventSource<Maybe<TimeSpan>> get() = dwellRateSource

    init {
        // Goes through the slidingRate setter so the slide loop starts when the options give a
        // rate.
        slidingRate = options.slidingRate
        // Each frame change forces a time event. While playing, the next frame is requested at
        // once, and reaching the last frame with looping off stops playback.
        playhead.frameChanged.subscribe {
            updateTime(true)
            if (isPlaying) nextFrame()?.let(mode::changeFrame) ?: stop()
        }
        // A slide of the start time moves every frame's time, so the time event is forced.
        slidingStartTime.changeEvent.subscribe { updateTime(true) }
    }

    fun play() {
        // Repeat calls are ignored, so started fires once per play.
        if (isPlaying) return
        isPlaying = true
        startedSource.trigger(Unit)
        run()
    }

    fun stop() {
        if (!isPlaying) return
        isPlaying = false
        mode.dispose()
        stoppedSource.trigger(Unit)
    }

    /**
     * @return The frame whose time is nearest to [time], or the nearest one before ([Round.DOWN]) or
     * after it ([Round.UP]).
     */
    fun findFrame(time: Instant, round: Round): Int {
        val frames = 1..length
        return when (round) {
            // Example with frames at 0, 10 and 20 minutes and a time of 15: DOWN gives 2, UP gives
            // 3, and NEAREST gives 2, because minBy keeps the first of equal distances. Times
            // before the first frame give 1, and times after the last give length.
            Round.DOWN -> frames.lastOrNull { timeOfFrame(it) <= time } ?: 1
            Round.UP -> frames.firstOrNull { timeOfFrame(it) >= time } ?: length
            Round.NEAREST -> frames.minBy { (timeOfFrame(it) - time).absoluteValue }
        }
    }

    /**
     * @return The frame the playing animator moves to next, or null when it is stopped or at its end.
     */
    fun findNextFrame(): FramePreview? = mode.findNextFrame() ?: nextFrame()?.takeIf { isPlaying }?.let {
        FramePreview(it, timeOfFrame(it), slidingStartTime.pendingSlideAmount, rangeOfFrame(it))
    }

    /**
     * @return The span from the start time to [frame].
     */
    internal fun calculateTimeForFrame(frame: Int): TimeSpan {
        // Frames are 1-based. Example: for the board [FrameSpan(3, 20 min), FrameSpan(2, 10 min)],
        // frame 4 exceeds 3, leaving remaining 1 with spanStart 20 min, so it sits at 20 min, and
        // frame 5 at 30 min. A one-frame span sits at its start. Zero-frame spans only add their
        // duration. Frames past the board get the total duration.
        var spanStart = Duration.ZERO
        var remaining = frame
        for (span in storyBoard) {
            if (remaining <= span.frames) {
                val step = if (span.frames > 1) span.duration.duration / (span.frames - 1) else Duration.ZERO
                return TimeSpan(spanStart + step * (remaining - 1))
            }
            remaining -= span.frames
            spanStart += span.duration.duration
        }
        return TimeSpan(spanStart)
    }

    /**
     * Waits the play rate, or the dwell rate on the last frame, unless [cancelDelay] ends it early.
     */
    internal suspend fun awaitDelay() {
        // The last frame waits dwellRate, falling back to playRate when it is null.
        val rate = if (playhead.frame == length) dwellRate ?: playRate else playRate
        // The delay runs as a child job so cancelDelay can end it early. Cancelling that child
        // does not fail coroutineScope, so the caller simply continues.
        coroutineScope { delayJob = launch { delay(rate.duration) } }
        delayJob = null
    }

    internal fun cancelDelay() {
        delayJob?.cancel()
    }

    override fun dispose() {
        // stop runs first so that stopped still fires before its source is completed.
        stop()
        mode.dispose()
        mainScope.cancel()
        isDisposed = true
        playhead.complete()
        slidingStartTime.complete()
        frameChangingSource.complete()
        frameChangeAbortedSource.complete()
        timeChangedSource.complete()
        startedSource.complete()
        stoppedSource.complete()
        dwellRateSource.complete()
    }

    private fun run() {
        mode.dispose()
        // When at the end with looping off, playback restarts at frame 1.
        mode.changeFrame(nextFrame() ?: 1)
        mode.start()
    }

    // Null at the last frame when looping is off.
    private fun nextFrame() = if (playhead.frame < length) playhead.frame + 1 else if (loopingEnabled) 1 else null

    private fun timeOfFrame(frame: Int) = startTime + calculateTimeForFrame(frame)

    private fun rangeOfFrame(frame: Int) =
        ComparableRange(timeOfFrame(frame), timeOfFrame(if (frame == length) frame else frame + 1))

    private fun updateTime(force: Boolean) {
        val newTime = timeOfFrame(playhead.frame)
        // The slide amount is consumed only when an event actually fires.
        if (force || newTime != time) {
            time = newTime
            timeChangedSource.trigger(TimeChangedEvent(newTime, slidingStartTime.consumeSlideAmount()))
        }
    }
}
