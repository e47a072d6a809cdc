/*
 * Turns a stream of Android motion events into map touches, each pointer becoming a Touch with its
 * screen point and the geographic point the viewport converts it to. For each event the current
 * touch list is replaced, move events fire for pointers whose touch changed, then a down, up or
 * cancel event fires for the pointer that caused the action, and last the event goes to a gesture
 * detector that reports taps, presses and long presses. Subscription starts at construction, and
 * dispose ends it and empties the touch list.
 */
package com.weather.pangea.map

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import com.weather.pangea.core.DisposableReference
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point

internal class MotionEventMapTouch(
        private val motionEvents: EventSource<MotionEvent>,
        private val viewport: MapViewport,
        context: Context,
        gestureDetectorFactory: (Context, GestureDetector.SimpleOnGestureListener) -> GestureDetector = { ctx, listener -> GestureDetector(ctx, listener) }) : AbstractMapTouch() {
    override var touches = emptyList<Touch>()
        private set

    private val _motionEventDisposable = DisposableReference()
    private var motionEventDisposable by _motionEventDisposable
    // The detector is built through the passed factory, which by default constructs a plain
    // GestureDetector.
    private val gestureDetector = gestureDetectorFactory(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            triggerTap(createTouch(e, e.actionIndex))
            return true
        }

        override fun onShowPress(e: MotionEvent) =
            triggerPress(createTouch(e, e.actionIndex))

        override fun onLongPress(e: MotionEvent) =
            triggerLongPress(createTouch(e, e.actionIndex))
    })

    init {
        registerForEvents()
    }

    override fun dispose() {
        unregisterForEvents()
        _motionEventDisposable.dispose()
        super.dispose()
    }

    private fun registerForEvents() {
        motionEventDisposable = motionEvents.subscribe { e ->
            val currentTouches = (0 until e.pointerCount).map { createTouch(e, it) }.toMutableList()
            // The acting pointer is always found because the list is built from every pointer in
            // the event before any removal.
            val triggeringTouch = currentTouches.first { e.getPointerId(e.actionIndex) == it.touchId }
            // A pointer that lifts or is cancelled is left out of the new touch list but is still
            // the touch handed to the up or cancel event.
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL
                    || e.actionMasked == MotionEvent.ACTION_POINTER_UP) currentTouches.remove(triggeringTouch)
            // touches that differ from their previous state
            val movingTouches = if (e.actionMasked == MotionEvent.ACTION_MOVE) currentTouches.filter { it != touches.firstOrNull {t -> it.touchId == t.touchId } } else listOf()

            // The move filter above needs the previous list, so it runs first; assigning here,
            // before any event fires, lets listeners read this event's touches.
            touches = currentTouches

            movingTouches.forEach { triggerMove(it) }

            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> triggerDown(triggeringTouch)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> triggerUp(triggeringTouch)
                MotionEvent.ACTION_CANCEL -> triggerCancel(triggeringTouch)
            }

            gestureDetector.onTouchEvent(e)
        }
    }

    private fun unregisterForEvents() {
        // Clearing touches after unsubscribing keeps an ended subscription from leaving pointers
        // behind.
        motionEventDisposable.dispose()
        touches = emptyList()
    }

    private fun createTouch(e: MotionEvent, pointerIndex: Int): Touch {
        val pointerId = e.getPointerId(pointerIndex)
        val point = Point(e.getX(pointerIndex), e.getY(pointerIndex))
        return Touch(pointerId, viewport.convertToGeo(point), point)
    }
}
