package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.source.Tileset

/**
 * An adapter that fetches the tiles of the tilesets it is bound to.
 */
interface PullAdapter : LayerAdapter, Activatable {
    /**
     * Triggered when the adapter starts or stops loading.
     */
    fun isLoadingChanged(): EventSource<Boolean>

    /**
     * Called when the source's time sequence changed.
     */
    fun changeSequence(sequence: TimeSequence)

    /**
     * Shows [displayTileset] while loading [tileset] (the same one unless preloading).
     */
    fun bind(displayTileset: Tileset?, tileset: Tileset?)

    /**
     * Loads [tileset] ahead of its display.
     */
    fun prefetch(tileset: Tileset?)
}
