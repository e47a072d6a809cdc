/*
 * Gives maps a set of touch streams fed by subclasses. A subclass turns its platform's input into
 * Touch values and passes them to the protected trigger methods, while other code only subscribes
 * to the public read-only streams. Dispose marks the object disposed and completes all seven
 * streams.
 */
package com.weather.pangea.map

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.createEventSource
import com.weather.pangea.geography.GeoPoint

/**
 * One pointer touching the map: its [touchId], where it is on the earth and on the screen.
 */
data class Touch(val touchId: Int, val geoPoint: GeoPoint, val point: Point)

/**
 * Touch events of a map.
 */
abstract class AbstractMapTouch : Disposable {
    /**
     * One private source per gesture kind, so only subclasses can trigger them.
     */
    private val downSource = createEventSource<Touch>()
    private val moveSource = createEventSource<Touch>()
    private val upSource = createEventSource<Touch>()
    private val cancelSource = createEventSource<Touch>()
    private val tapSource = createEventSource<Touch>()
    private val pressSource = createEventSource<Touch>()
    private val longPressSource = createEventSource<Touch>()

    /**
     * The pointers currently down.
     */
    abstract val touches: List<Touch>

    val down: EventSource<Touch> get() = downSource
    val move: EventSource<Touch> get() = moveSource
    val up: EventSource<Touch> get() = upSource
    val cancel: EventSource<Touch> get() = cancelSource
    val tap: EventSource<Touch> get() = tapSource
    val press: EventSource<Touch> get() = pressSource
    val longPress: EventSource<Touch> get() = longPressSource

    /**
     * Final, so the flag set in dispose can't be overridden.
     */
    final override var isDisposed: Boolean = false
        private set

    /**
     * Trigger helpers for subclasses; each forwards one Touch to its stream.
     */
    protected fun triggerDown(touch: Touch) = downSource.trigger(touch)
    protected fun triggerMove(touch: Touch) = moveSource.trigger(touch)
    protected fun triggerUp(touch: Touch) = upSource.trigger(touch)
    protected fun triggerCancel(touch: Touch) = cancelSource.trigger(touch)
    protected fun triggerTap(touch: Touch) = tapSource.trigger(touch)
    protected fun triggerPress(touch: Touch) = pressSource.trigger(touch)
    protected fun triggerLongPress(touch: Touch) = longPressSource.trigger(touch)

    override fun dispose() {
        isDisposed = true
        // Completion tells every subscriber that no more touches will come.
        listOf(downSource, moveSource, upSource, cancelSource, tapSource, pressSource, longPressSource).forEach { it.complete() }
    }
}
