/*
 * Defines how a layer hands its times to its adapter. The layer calls changeSequence, bind and
 * prefetch with instants, and a binder turns them into whatever its adapter loads.
 * EmptyLayerDataBinder ignores every call, while TiledPullDataBinder resolves each instant to a
 * tileset of its raster source and forwards that tileset to a PullAdapter.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.source.raster.RasterSource
import kotlin.time.Instant

/**
 * Binds a layer's display, preload and prefetch times to the data its adapter shows.
 */
interface LayerDataBinder : Activatable {
    /**
     * Triggered when the bound data starts or stops loading.
     */
    val isLoadingChanged: EventSource<Boolean>

    /**
     * Null means the source has no sequence; TiledPullDataBinder then forwards nothing.
     */
    fun changeSequence(sequence: TimeSequence?)

    /**
     * With preloading false, preloadTime is ignored, and the display time's data is both shown and
     * loaded.
     */
    fun bind(displayTime: Instant?, preloadTime: Instant?, preloading: Boolean)

    fun prefetch(time: Instant?)
}

/**
 * The binder of a layer without adapter: it binds nothing and never loads.
 */
class EmptyLayerDataBinder : LayerDataBinder {
    /**
     * Never triggered here; dispose only completes it.
     */
    private val loadingSource = createEventSource<Boolean>()
    override val isLoadingChanged: EventSource<Boolean> get() = loadingSource
    override var isDisposed: Boolean = false
        private set

    override fun changeSequence(sequence: TimeSequence?) = Unit
    override fun bind(displayTime: Instant?, preloadTime: Instant?, preloading: Boolean) = Unit
    override fun prefetch(time: Instant?) = Unit
    override fun activate() = Unit
    override fun deactivate() = Unit

    override fun dispose() {
        isDisposed = true
        loadingSource.complete()
    }
}

/**
 * Binds times to a [PullAdapter] through the tilesets that the raster [source] has for them.
 */
class TiledPullDataBinder(private val adapter: PullAdapter, private val source: RasterSource) : LayerDataBinder {
    override val isLoadingChanged: EventSource<Boolean> get() = adapter.isLoadingChanged()
    override var isDisposed: Boolean = false
        private set

    override fun changeSequence(sequence: TimeSequence?) {
        if (sequence != null) adapter.changeSequence(sequence)
    }

    override fun bind(displayTime: Instant?, preloadTime: Instant?, preloading: Boolean) {
        // A null time gives a null tileset, which is passed on as is.
        val displayTileset = displayTime?.let(source::findTileset)
        // When preloading with preloadTime set, the adapter shows the display tileset while
        // loading the preload one; without preloading, both arguments are the same tileset.
        adapter.bind(displayTileset, if (preloading) preloadTime?.let(source::findTileset) else displayTileset)
    }

    override fun prefetch(time: Instant?) = adapter.prefetch(time?.let(source::findTileset))

    override fun activate() = adapter.activate()

    override fun deactivate() = adapter.deactivate()

    override fun dispose() {
        isDisposed = true
    }
}

/**
 * The current time sequence of this source, or null if it is not temporal or has none.
 */
internal fun RasterSource.getCurrentSequence(): TimeSequence? = (this as? Temporal)?.currentSequence

/**
 * This data time as text for logs.
 */
internal val DataTime.logText: String
    get() = (this as? DataTimeInstant)?.let { time -> time.runtime?.let { "${time.instant} (run $it)" } ?: "${time.instant}" }
        ?: toString()
