/*
 * Plays a DoubleTransition on the main looper and reads the value after each idle step. From the
 * start value, the key frames reach 16 at 160 ms and 0 at 320 ms.
 */
package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A transition through key frames, stopped, resumed and looping. */
@RunWith(RobolectricTestRunner::class)
class DoubleTransitionTest {
    private var value = Double.NaN
    private val keyFrames = listOf(KeyFrame(TimeSpan(milliseconds = 160), 16.0), KeyFrame(TimeSpan(milliseconds = 320), 0.0))
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS).let { value }

    @Test
    fun keyFramesStopAndResume() {
        val transition = DoubleTransition(0.0, keyFrames, false, null) { value = it }
        transition.start()
        // Halfway to the first key frame, 80 of 160 ms, gives 8.
        assertEquals(listOf(0.0, 8.0), listOf(idle(0), idle(80)))
        transition.stop()
        assertEquals(8.0, idle(100), 0.0)
        transition.resume()
        // Resume carries on from 80 ms, not from the wall clock, so 80 more ms reach 16.
        assertEquals(listOf(16.0, 8.0, 0.0), listOf(idle(80), idle(80), idle(400)))
        assertFalse(transition.isPlaying)
        transition.dispose()
        transition.start()
        assertFalse(transition.isPlaying)
    }

    @Test
    fun loopsUntilLoopingIsTurnedOff() {
        val transition = DoubleTransition(4.0, keyFrames, true, null) { value = it }
        transition.start()
        // Looping wraps 368 ms to 48 ms into the cycle: 4 + (16 − 4) × 48 / 160 = 7.6.
        assertEquals(4.0 + 12.0 * 48 / 160, idle(320 + 48), 1e-9)
        transition.setLoopingEnabled(false)
        assertEquals(0.0, idle(16), 0.0)
        assertFalse(transition.isPlaying)
    }
}
