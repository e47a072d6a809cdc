/*
 * Drives an Animator from a fixed start time by idling the main looper in set steps, and checks
 * frames, event order and times in minutes after that start. Playhead and SlidingTime are called
 * directly.
 */
package com.weather.pangea.time

import com.weather.pangea.core.Round
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The animator plays its story board; the playhead and sliding time it rests on. */
@RunWith(RobolectricTestRunner::class)
class AnimatorTest {
    private val start = Instant.parse("2024-05-01T12:00:00Z")
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun at(minutes: Long) = start + TimeSpan(minutes = minutes).duration
    private val animator = Animator(AnimatorOptions()).apply { startTime = start }

    @Test
    fun playsFramesDwellsAndLoops() {
        // Five frames over one hour step 15 minutes apart, with frame 1 at 0 and frame 5 at 60, as
        // the assertions below read.
        animator.storyBoard = listOf(FrameSpan(5, TimeSpan(hours = 1)))
        animator.dwellRate = TimeSpan(seconds = 2)
        val log = mutableListOf<String>()
        animator.frameChanging.subscribe { log += "changing ${it.frame} ${it.time} ${it.frameRange.endInclusive}" }
        animator.frameChanged.subscribe { log += "frame $it ${animator.time}" }
        animator.play()
        idle(0)
        // play announces the move to frame 2 at once; frameChanged follows only after idling, and
        // findNextFrame reports the frame in progress.
        assertEquals(listOf("changing 2 ${at(15)} ${at(30)}"), log)
        assertEquals(2, animator.findNextFrame()!!.frame)
        idle(500)
        assertEquals("frame 2 ${at(15)}", log[1])
        idle(1500)
        assertEquals(5 to at(60), animator.playhead.frame to animator.time)
        // frameChanging for the wrap to frame 1 is logged by 2000 ms, but the frame stays 5 until
        // 4000 ms, which is the two-second dwell.
        assertEquals("changing 1 ${at(0)} ${at(15)}", log.last())
        idle(1900)
        assertEquals(5, animator.playhead.frame)
        idle(100)
        assertEquals(1, animator.playhead.frame)
        animator.stop()
        idle(3000)
        assertEquals(1, animator.playhead.frame)
        assertNull(animator.findNextFrame())
    }

    @Test
    fun findFrameStopAtEndAndOptions() {
        animator.storyBoard = listOf(FrameSpan(3, TimeSpan(minutes = 20)), FrameSpan(2, TimeSpan(minutes = 40)))
        // Times before the first frame or after the last clamp to frames 1 and 5.
        assertEquals(listOf(2, 3, 5, 5, 1), listOf(animator.findFrame(at(12), Round.DOWN), animator.findFrame(at(12), Round.UP),
            animator.findFrame(at(45), Round.NEAREST), animator.findFrame(at(90), Round.UP), animator.findFrame(at(-5), Round.DOWN)))
        animator.loopingEnabled = false
        animator.play()
        idle(0); repeat(4) { idle(500) }
        assertEquals(5 to false, animator.playhead.frame to animator.isPlaying)
        animator.storyBoard = listOf(FrameSpan(2, TimeSpan(minutes = 5)))
        // Shrinking the story board to two frames pulls the playhead back to frame 2.
        assertEquals(2, animator.playhead.frame)
        // Equality of AnimatorOptions leaves coroutineContext out.
        assertEquals(AnimatorOptions(), AnimatorOptions().apply { coroutineContext = Dispatchers.IO })
    }

    @Test
    fun playheadChecksAndTweens() {
        val playhead = Playhead(5, 1.0)
        val changed = mutableListOf<Int>()
        playhead.frameChanged.subscribe { changed += it }
        playhead.tween(3.25)
        // tween splits 3.25 into frame 3 and a 0.25 share toward the next frame. 3.75 also stays
        // on frame 3, so only 3 and 5 are reported.
        assertEquals(0.25, playhead.tweenPercentage, 0.0)
        playhead.tween(3.75)
        playhead.move(5)
        assertEquals(listOf(3, 5), changed)
        // Frames run from 1 to length: 6 is out of range for length 5, and 0.5 lies below frame 1.
        assertThrows(IndexOutOfBoundsException::class.java) { playhead.move(6) }
        assertThrows(IllegalArgumentException::class.java) { playhead.tween(0.5) }
        playhead.length = 2
        assertEquals(2, playhead.frame)
        assertThrows(IllegalArgumentException::class.java) { playhead.length = 0 }
    }

    @Test
    fun slidingTimeMovesWithTheClock() {
        val past = currentTime - TimeSpan(minutes = 10).duration
        val sliding = SlidingTime(past, true)
        val times = mutableListOf<Instant>()
        sliding.changeEvent.subscribe { times += it }
        Thread.sleep(20)
        // beginSlide returns a later time after the 20 ms sleep, but time stays at past until
        // endSlide applies it and runs its callback.
        val pending = sliding.beginSlide()
        assertEquals(past, sliding.time)
        var ended = false
        sliding.endSlide { ended = true }
        assertTrue(ended && pending > past)
        assertEquals(timeSpanFrom(pending, past), sliding.consumeSlideAmount())
        assertEquals(TimeSpan.ZERO, sliding.consumeSlideAmount())
        sliding.time = past
        assertEquals(listOf(pending, past), times)
    }
}
