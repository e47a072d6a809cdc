/*
 * Defines what push-style fetch code needs from a layer: its id and tag, a loading flag it can
 * set, and three pairs of start and end times for display, preload and prefetch. The fetch calls
 * start work for a viewport and time and report FetchProgress through a DataCallback. They may
 * take a payload, the previous fetch's token, so the source can keep a fetch that is still
 * running. Results come back through render, gated by shouldRender, and describeProgress gives
 * text for logs.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Definable
import com.weather.pangea.core.undefined
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress

import kotlin.time.Instant

/**
 * What a layer hands a fetch so that the source can keep a running fetch (the previous fetch's token).
 */
typealias Payload = Any

/**
 * Called with a fetch's progress each time it changes.
 */
typealias DataCallback = (FetchProgress<*>) -> Unit

/**
 * All three end times default to null; FeatureLayer's delegate overrides only the start times.
 */
interface PushLayerDelegate {

    val id: String

    /**
     * A fixed kind name; FeatureLayer's delegate uses "FeatureLayer".
     */
    val tag: String

    /**
     * FeatureLayer's delegate reads it live from the layer.
     */
    val isPreloading: Boolean

    /**
     * Whether the layer is loading.
     */
    var loading: Boolean

    // preload date range
    val preloadTime: Instant?
    /**
     * Defaults to null when an implementation gives no end time.
     */
    val preloadEndTime: Instant?
        get() = null

    /**
     * Defaults to undefined(), so implementations that don't override this do nothing.
     */
    fun fullFetch(
        viewport: MapViewport,
        time: Instant?,
        endTime: Instant?,
        payload: Payload?,
        fetchProgress: FetchProgress<*>,
        callback: DataCallback
    ): Definable<FetchProgress<*>?> = undefined()

    /**
     * The callback is optional; the returned FetchProgress tracks the preload, null when the current one is kept.
     */
    fun preload(
        viewport: MapViewport,
        time: Instant,
        endTime: Instant?,
        payload: Payload?,
        callback: DataCallback? = null
    ): FetchProgress<*>?

    // current date range
    val displayTime: Instant?
    val displayEndTime: Instant?
        get() = null

    /**
     * The callback may be null but has no default, so callers must pass it.
     */
    fun fetch(
        viewport: MapViewport,
        time: Instant,
        endTime: Instant?,
        payload: Payload?,
        callback: DataCallback?
    ): FetchProgress<*>?

    // prefetch date range
    val prefetchTime: Instant?
    val prefetchEndTime: Instant?
        get() = null

    /**
     * Shows [result] (null to show nothing) on [viewport].
     */
    fun render(result: Any?, viewport: MapViewport)

    /**
     * Whether the result of [progress] should be shown now.
     */
    fun shouldRender(progress: FetchProgress<*>): Boolean

    /**
     * A text about [progress] for logs.
     */
    fun describeProgress(progress: FetchProgress<*>): String

}
