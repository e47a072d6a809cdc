/*
 * Holds the look of a location display as observable settings. Each setting is a property
 * delegated to its own event source, which triggers when the setting changes and is exposed as a
 * read-only stream. The adapter is set from outside and kept in step with the layer's visibility.
 * Dispose stops that, disposes the adapter and completes every stream before the base layer's
 * dispose runs.
 */
package com.weather.pangea.layer.location

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.nextId
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.layer.Layer
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ShapeStyle

/**
 * A layer showing the device's location: a puck, its bearing and an accuracy ring.
 */
class LocationLayer(options: LocationLayerOptions) : Layer(
    options.id ?: nextId("location-layer"),
    1.0,
    Layer.DEFAULT_ZOOM_RANGE,
    Layer.DEFAULT_TIME_RANGE,
    false,
    false
) {
    /**
     * Where the bearing comes from.
     */
    enum class BearingSource { HEADING, COURSE }

    /**
     * The adapter showing this layer; it is shown while the layer is visible.
     */
    override var adapter: LocationAdapter? = null
        set(value) {
            field = value
            // A new adapter takes the current visibility at once, so an adapter attached while the
            // layer is hidden starts hidden.
            value?.isVisible = isVisible
        }

    private val puckEnabledSource = createEventSource<Boolean>()
    /**
     * Every setting below follows this pattern: a private source, a delegated property that
     * triggers it, and a public stream of it. The starting value comes from the options where they
     * have one.
     */
    var puckEnabled: Boolean by event(puckEnabledSource, options.puckEnabled)
    val puckEnabledChanged: EventSource<Boolean> get() = puckEnabledSource

    private val puckImageSource = createEventSource<ImageStyle?>()
    var puckImage: ImageStyle? by optionalEvent(puckImageSource, options.puckImage)
    val puckImageChanged: EventSource<ImageStyle?> get() = puckImageSource

    private val puckShadowEnabledSource = createEventSource<Boolean>()
    /**
     * Starts on; the options have no setting for it.
     */
    var puckShadowEnabled: Boolean by event(puckShadowEnabledSource, true)
    val puckShadowEnabledChanged: EventSource<Boolean> get() = puckShadowEnabledSource

    private val bearingEnabledSource = createEventSource<Boolean>()
    var bearingEnabled: Boolean by event(bearingEnabledSource, options.bearingEnabled)
    val bearingEnabledChanged: EventSource<Boolean> get() = bearingEnabledSource

    private val bearingImageSource = createEventSource<ImageStyle?>()
    var bearingImage: ImageStyle? by optionalEvent(bearingImageSource, null)
    val bearingImageChanged: EventSource<ImageStyle?> get() = bearingImageSource

    private val bearingSourceSource = createEventSource<BearingSource>()
    var bearingSource: BearingSource by event(bearingSourceSource, BearingSource.HEADING)
    val bearingSourceChanged: EventSource<BearingSource> get() = bearingSourceSource

    private val accuracyRingSource = createEventSource<ShapeStyle?>()
    var accuracyRing: ShapeStyle? by optionalEvent(accuracyRingSource, options.accuracyRing)
    val accuracyRingChanged: EventSource<ShapeStyle?> get() = accuracyRingSource

    private val accuracyEnabledSource = createEventSource<Boolean>()
    /**
     * On by default only when the options give a ring.
     */
    var accuracyEnabled: Boolean by event(accuracyEnabledSource, options.accuracyRing != null)
    val accuracyEnabledChanged: EventSource<Boolean> get() = accuracyEnabledSource

    private val pulseColorSource = createEventSource<Int?>()

    /**
     * The color of the pulse around the puck, or null for no pulse.
     */
    var pulseColor: Int? by optionalEvent(pulseColorSource, null)
    val pulseColorChanged: EventSource<Int?> get() = pulseColorSource

    /**
     * The adapter is read at each change, so a replaced adapter follows along and a null one is
     * skipped.
     */
    private val visibilityDisposable = isVisibleChanged.subscribe { adapter?.isVisible = it }

    override fun dispose() {
        // Stops forwarding visibility before the adapter is disposed and cleared.
        visibilityDisposable.dispose()
        adapter?.dispose()
        adapter = null
        // Completing the sources ends every change stream for its subscribers.
        listOf(
            puckEnabledSource, puckImageSource, puckShadowEnabledSource, bearingEnabledSource, bearingImageSource,
            bearingSourceSource, accuracyRingSource, accuracyEnabledSource, pulseColorSource
        ).forEach { it.complete() }
        super.dispose()
    }
}
