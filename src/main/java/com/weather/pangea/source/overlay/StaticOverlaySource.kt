/*
 * Holds hand-set overlays keyed by id in insertion order, and triggers the source's change event
 * after every add or replacement.
 */
package com.weather.pangea.source.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.source.Source

/**
 * A source of overlays that are set by hand; it is ready at once.
 */
class StaticOverlaySource(id: String = nextId("static-overlay-source")) : Source(id) {
    /**
     * Keyed by id, so re-adding an id replaces the overlay but keeps its original position.
     */
    private val items = LinkedHashMap<String, Overlay>()

    /**
     * The overlays, in the order they were added.
     */
    val overlays: Collection<Overlay> get() = items.values.toList()

    init {
        // Marked ready at once, since nothing needs to load.
        markReady()
    }

    /**
     * Adds [overlay], replacing one with the same id.
     */
    fun add(overlay: Overlay) {
        items[overlay.id] = overlay
        // Fires even when the same overlay is added again.
        changedSource.trigger(Unit)
    }

    /**
     * Replaces all overlays with [overlays].
     */
    fun change(overlays: Collection<Overlay>) {
        items.clear()
        // With duplicate ids in the input, the last overlay wins, at the first one's position.
        overlays.forEach { items[it.id] = it }
        changedSource.trigger(Unit)
    }
}
