/*
 * Sends Android motion events to a MapView whose Mapbox viewport is built lazily, and records
 * every touch event the map's touch handler emits. Each recorded event is a line with the event
 * name, the touch id and integer pixel coordinates. Advancing the main looper clock lets
 * time-based events such as tap, press and long press fire. Disposing the handler stops any
 * further events.
 */
package com.weather.pangea.map

import android.os.SystemClock
import android.view.MotionEvent.*
import com.mapbox.maps.ScreenCoordinate
import com.weather.pangea.mapbox.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Motion events on the map view become touches at geo points. */
@RunWith(RobolectricTestRunner::class)
class MapTouchTest {
    private val mapView = MapView(RuntimeEnvironment.getApplication())
    private val events = mutableListOf<String>()
    private lateinit var map: AndroidMapboxViewport
    /**
     * The viewport is created and every event stream subscribed on first use, so the handler
     * exists before the first dispatched event.
     */
    private val touch by lazy {
        createMapboxViewport(mapView, "pk.test", MapViewportOptions(), MapboxViewportOptions()) { map = it }
        mapView.touch!!.apply {
            mapOf("down" to down, "move" to move, "up" to up, "cancel" to cancel, "tap" to tap, "press" to press, "longPress" to longPress)
                .forEach { (name, source) -> source.subscribe { events += "$name ${it.touchId} ${it.point.x.toInt()},${it.point.y.toInt()}" } }
        }
    }

    /**
     * Reading touch forces the lazy setup before the dispatch. Down time and event time are both
     * the current uptime, and metaState is 0.
     */
    private fun send(action: Int, x: Float, y: Float) = SystemClock.uptimeMillis().let { touch; mapView.dispatchTouchEvent(obtain(it, it, action, x, y, 0)) }
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun tapAtAGeoPoint() {
        var tapped: Touch? = null
        touch.tap.subscribe { tapped = it }
        send(ACTION_DOWN, 100f, 200f)
        assertEquals(1, touch.touches.size)
        send(ACTION_UP, 100f, 200f)
        assertTrue(touch.touches.isEmpty())
        // The tap is reported only after the looper is idled past the up event.
        idle(400)
        // The expected geo point comes from the engine's own pixel-to-coordinate conversion at the
        // touched pixel.
        val expected = map.engine.coordinateForPixel(ScreenCoordinate(100.0, 200.0))
        assertEquals(expected.longitude() to expected.latitude(), tapped!!.geoPoint.let { it.longitude to it.latitude })
        assertEquals(listOf("down 0 100,200", "up 0 100,200", "tap 0 100,200"), events)
    }

    @Test
    fun movesOnlyWhenChangedCancelAndLongPress() {
        send(ACTION_DOWN, 10f, 20f)
        // A move to the same position emits nothing; only the move to 30,20 is logged.
        send(ACTION_MOVE, 10f, 20f)
        send(ACTION_MOVE, 30f, 20f)
        assertEquals(30.0, touch.touches.single().point.x, 0.0)
        send(ACTION_CANCEL, 30f, 20f)
        assertTrue(touch.touches.isEmpty())
        send(ACTION_DOWN, 50f, 60f)
        // Idling one second while the finger is down emits press and then longPress.
        idle(1000)
        touch.dispose()
        // The up after dispose() is not logged.
        send(ACTION_UP, 50f, 60f)
        assertEquals(listOf("down 0 10,20", "move 0 30,20", "cancel 0 30,20", "down 0 50,60", "press 0 50,60", "longPress 0 50,60"), events)
    }
}
