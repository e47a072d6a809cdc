/*
 * Hosts the rendering engine's Android view and passes every touch on it to the map. Each touch
 * dispatched to this layout first goes into one event source and then takes its normal path. When
 * a viewport reports ready, a MotionEventMapTouch is built on that source and that viewport, and
 * it replaces any earlier one. The engine view is swapped by assigning engineView.
 */
package com.weather.pangea.map

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.weather.pangea.core.createEventSource

/**
 * The rendering engine's view shown inside a [MapView].
 */
interface EngineView {
    /**
     * The Android view that is added to the map view and sized to fill it.
     */
    val view: View
}

/**
 * The Android view that hosts a map: it holds the engine's view and turns its touches into map touches.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Receives every dispatched touch, even before any viewport is ready. Each MotionEventMapTouch
     * reads from this same source.
     */
    private val motionEventSource = createEventSource<MotionEvent>()

    /**
     * The options a viewport created on this view starts with.
     */
    var viewportOptions: MapViewportOptions = MapViewportOptions()

    /**
     * The engine's view; setting it replaces the one shown.
     */
    var engineView: EngineView? = null
        set(value) {
            // The old view is removed first, so the layout never holds more than one engine view.
            // Assigning null only removes it.
            field?.let { removeView(it.view) }
            field = value
            // The new view fills the whole layout.
            value?.let { addView(it.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        }

    /**
     * The touches on the map of this view, once its viewport is ready.
     */
    var touch: AbstractMapTouch? = null
        /**
         * Only onViewportReady assigns it.
         */
        private set

    /**
     * Called when the viewport shown in this view is ready.
     */
    fun onViewportReady(viewport: MapViewport) {
        // The previous touch is disposed, so only one MotionEventMapTouch listens to the shared
        // source once a new viewport is ready.
        touch?.dispose()
        touch = MotionEventMapTouch(motionEventSource, viewport, context)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The event reaches the source before any child sees it. The result of super is returned
        // unchanged, so the children handle touches as before.
        motionEventSource.trigger(ev)
        return super.dispatchTouchEvent(ev)
    }
}

/**
 * The options for a viewport created on this view.
 */
fun MapView.getMapViewportOptions(): MapViewportOptions = viewportOptions
