package com.weather.pangea.map

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.SimpleEnableable
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event

/**
 * Defines the behaviors that can be applied to the [Map].
 */
abstract class MapBehaviors private constructor(private val enableable: SimpleEnableable) : Disposable {
    /**
     * Marks the instance disposed and completes the enableable and all four change sources, so no
     * further change events follow.
     */
    override fun dispose() {
        disposed = true
        enableable.complete()
        draggingSource.complete()
        zoomingSource.complete()
        rotatingSource.complete()
        tiltingSource.complete()
    }

    /**
     * Each instance creates and owns its own enableable, which is why dispose may complete it.
     */
    constructor() : this(SimpleEnableable())

    private var disposed = false

    open fun getEnabled() = enableable.enabled
    open fun getDisabled() = enableable.disabled

    private val draggingSource = createEventSource<Boolean>()

    /**
     * Triggered when dragging changes.
     */
    val draggingChanged: EventSource<Boolean>
        get() = draggingSource
    /**
     * Starts true and is backed by draggingSource, so changes are published through
     * draggingChanged. Only this class can set it.
     */
    var dragging by draggingSource.event(true)
        private set

    private val zoomingSource = createEventSource<Boolean>()

    /**
     * Triggered when zooming changes.
     */
    val zoomingChanged: EventSource<Boolean>
        get() = zoomingSource
    var zooming by zoomingSource.event(true)
        private set

    private val rotatingSource = createEventSource<Boolean>()

    /**
     * A truth property that indicates whether rotating is enabled.
     */
    val rotatingChanged: EventSource<Boolean>
        get() = rotatingSource
    /**
     * Unlike dragging and zooming, rotating and tilting have public setters.
     */
    var rotating by rotatingSource.event(true)

    private val tiltingSource = createEventSource<Boolean>()

    /**
     * A truth property that indicates whether tilting is enabled.
     */
    val tiltingChanged: EventSource<Boolean>
        get() = tiltingSource
    var tilting by tiltingSource.event(true)

    /**
     * Final, so subclasses cannot change it. It reports only the flag that dispose sets.
     */
    final override val isDisposed: Boolean
        get() = disposed
}
