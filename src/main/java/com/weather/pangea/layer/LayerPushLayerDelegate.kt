package com.weather.pangea.layer

import com.weather.pangea.core.Definable
import com.weather.pangea.core.undefined
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress

import kotlin.time.Instant

interface LayerPushLayerDelegate {

    val id: String

    val tag: String

    val isPreloading: Boolean

    // preload date range
    val preloadTime: Instant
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
        time: Instant,
        endTime: Instant?,
        payload: Payload?,
        fetchProgress: FetchProgress,
        callback: DataCallback
    ): Definable = undefined()

    /**
     * The callback is optional; the returned FetchProgress tracks the preload.
     */
    fun preload(
        viewport: MapViewport,
        time: Instant,
        endTime: Instant?,
        payload: Payload?,
        callback: DataCallback? = null
    ): FetchProgress

    // current date range
    val displayTime: Instant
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
    ): FetchProgress

    // prefetch date range
    val prefetchTime: Instant
    val prefetchEndTime: Instant?
        get() = null

}
