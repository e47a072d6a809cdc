/*
 * Mirrors a static overlay source: its overlays are shown at construction and replaced as a whole
 * on every change.
 */
package com.weather.pangea.layer.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.source.overlay.StaticOverlaySource

/**
 * A layer showing the overlays of its [source].
 */
class OverlayLayer(
    val source: StaticOverlaySource,
    id: String = nextId("overlay-layer")
) : ShapeLayer(id, 1.0, Layer.DEFAULT_ZOOM_RANGE, Layer.DEFAULT_TIME_RANGE, false, false, null, null, LayerSlot.TOP) {

    /**
     * Shows a toList snapshot of the source's overlays on each change.
     */
    private val sourceDisposable = source.changed.subscribe { showOverlays(source.overlays.toList()) }

    init {
        showOverlays(source.overlays.toList())
    }

    override fun dispose() {
        // Unsubscribes before the base dispose.
        sourceDisposable.dispose()
        super.dispose()
    }
}
