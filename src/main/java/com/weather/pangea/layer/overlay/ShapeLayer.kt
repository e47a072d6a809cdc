/*
 * Keeps the list of overlays a layer shows, with one stream that fires whenever the list is
 * replaced or any overlay in it changes. Subclasses feed the list through showOverlays. Dispose
 * drops the overlay subscription and the adapter and completes both streams.
 */
package com.weather.pangea.layer.overlay

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DisposableReference
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.merge
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerAdapter
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.overlay.Overlay
import kotlin.time.Instant

/**
 * A layer showing overlays; its adapter draws [overlays] while the layer is visible.
 */
abstract class ShapeLayer(
    id: String,
    opacity: Double,
    zoomRange: DoubleRange,
    timeRange: ComparableRange<Instant>,
    slidingEnabled: Boolean,
    isAnimate: Boolean,
    fadeIn: DoubleRange?,
    fadeOut: DoubleRange?,
    slot: LayerSlot
) : Layer(id, opacity, zoomRange, timeRange, slidingEnabled, isAnimate, fadeIn, fadeOut, slot) {

    override var adapter: LayerAdapter? = null

    private val overlaysSource = createEventSource<List<Overlay>>()
    /**
     * Holds the subscription to the current overlays' changes and is reassigned on every
     * showOverlays.
     */
    private val overlayChanges = DisposableReference()

    /**
     * The overlays the layer shows.
     */
    var overlays: List<Overlay> = emptyList()
        /**
         * Only showOverlays replaces it.
         */
        private set

    /**
     * Triggered with the overlays when they, or one of them, changed.
     */
    val overlaysChanged: EventSource<List<Overlay>> get() = overlaysSource

    private val imageOverlapEnabledSource = createEventSource<Boolean>()

    /**
     * Whether images may be drawn over each other.
     */
    var isImageOverlapEnabled: Boolean by event(imageOverlapEnabledSource, true)

    val imageOverlapEnabledChanged: EventSource<Boolean> get() = imageOverlapEnabledSource

    /**
     * Shows [overlays] in place of the current ones.
     */
    protected fun showOverlays(overlays: List<Overlay>) {
        this.overlays = overlays
        // A change to any overlay re-emits the whole list, read from this.overlays at the time the
        // event fires.
        overlayChanges.reference = merge(*overlays.map { it.changed }.toTypedArray()).subscribe {
            overlaysSource.trigger(this.overlays)
        }
        // Replacing the list triggers once directly, on top of any later per-overlay triggers.
        overlaysSource.trigger(overlays)
    }

    override fun dispose() {
        // The overlay subscription goes first, so no overlay change triggers overlaysSource after
        // it completes.
        overlayChanges.dispose()
        adapter?.dispose()
        adapter = null
        overlaysSource.complete()
        imageOverlapEnabledSource.complete()
        super.dispose()
    }
}
