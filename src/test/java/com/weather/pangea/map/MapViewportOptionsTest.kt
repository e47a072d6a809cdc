/*
 * Checks that creating a Mapbox viewport clamps the MapViewportOptions in place and passes them to
 * the engine, and that an animator set on the options is the one the viewport uses. It also checks
 * that MapBehaviors emits rotation changes only when the value differs and completes on dispose.
 * Direct calls to normalize() clamp the ranges first and then the zoom and pitch values inside
 * them. A reversed range is rejected without changing the stored range.
 */
package com.weather.pangea.map

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.mapbox.AndroidMapboxViewport
import com.weather.pangea.mapbox.MapboxViewportOptions
import com.weather.pangea.mapbox.createMapboxViewport
import com.weather.pangea.time.Animator
import com.weather.pangea.time.AnimatorOptions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapViewportOptionsTest {
    @Test
    fun optionsAreNormalizedAnimatorGivenAndBehaviorsToggle() {
        val animator = Animator(AnimatorOptions())
        // Both ranges reach beyond the limits the viewport accepts, to show the clamping.
        val options = MapViewportOptions().apply { zoomRange = DoubleRange(10.0, 30.0); pitchRange = DoubleRange(-5.0, 100.0); this.animator = animator }
        lateinit var vp: AndroidMapboxViewport
        createMapboxViewport(MapView(RuntimeEnvironment.getApplication()), "pk.test", options, MapboxViewportOptions()) { vp = it }
        // Creation clamps the options object itself: zoom is capped at 25 and pitch is held to
        // 0–85.
        assertEquals(listOf(DoubleRange(10.0, 25.0), DoubleRange(0.0, 85.0)), listOf(options.zoomRange, options.pitchRange))
        // The engine bounds sit one below the options: zoom range 10–25 becomes 9–24.
        assertEquals(listOf(10.0, 9.0, 24.0), vp.engine.getBounds().let { listOf(vp.zoomLevel, it.minZoom, it.maxZoom) })
        assertSame(animator, vp.animator)
        // createAnimator returns a new Animator on each call.
        assertNotSame(MapViewportOptions().createAnimator(), MapViewportOptions().createAnimator())
        val behaviors = object : MapBehaviors() {}
        val changes = mutableListOf<Boolean>()
        // The first lambda runs on completion and records true; the second records each emitted
        // value.
        behaviors.rotatingChanged.subscribe({ changes += true }) { changes += it }
        behaviors.rotating = false
        // Setting the same value again emits nothing.
        behaviors.rotating = false
        behaviors.tilting = false
        assertTrue(behaviors.dragging && behaviors.zooming && !behaviors.tilting)
        behaviors.dispose()
        // One change (false) followed by completion (true).
        assertEquals(listOf(false, true), changes)
        assertTrue(behaviors.isDisposed)
    }

    @Test
    fun normalizeClampsRangesThenValues() {
        val outside = MapViewportOptions().apply { zoomRange = DoubleRange(30.0, 40.0) }
        outside.normalize()
        // A range wholly above 25 collapses to 25..25, and the default zoom level is raised to 25.
        assertEquals(listOf<Any>(DoubleRange(25.0, 25.0), 25.0), listOf(outside.zoomRange, outside.zoomLevel))
        val inside = MapViewportOptions().apply { pitchRange = DoubleRange(10.0, 20.0) }
        inside.normalize()
        // The default zoom level 3 stays as it is, while pitch is raised to the range's lower
        // bound of 10.
        assertEquals(listOf(3.0, 10.0), listOf(inside.zoomLevel, inside.pitch))
        assertThrows(IllegalArgumentException::class.java) { inside.pitchRange = DoubleRange(20.0, 10.0) }
        assertEquals(DoubleRange(10.0, 20.0), inside.pitchRange)
    }
}
