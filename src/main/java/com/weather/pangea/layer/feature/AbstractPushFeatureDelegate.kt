/*
 * Connects a push layer to a feature source. Both fetch and preload pass the viewport bounds and
 * integer zoom level to source.fetch, along with a FeatureFetchOptions and the caller's callback
 * as the sink for added features. Subclasses supply the deduping, blending and down-sample
 * settings. Regular fetch reads all three, while preload always turns deduping and blending off
 * and marks the request as preloaded. Both requests share one tileProvider, through which the
 * source asks the layer's map for tiles.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.DataCallback
import com.weather.pangea.layer.DataTileFactory
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.PushLayerDelegate
import com.weather.pangea.layer.provideTilesWithDownSample
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureSource
import kotlin.ranges.IntRange
import kotlin.time.Instant

internal abstract class AbstractPushFeatureDelegate(private val source: FeatureSource, private val layer: Layer) : PushLayerDelegate {

    /**
     * Reads layer.map on each call, so while the layer has no map the source gets an empty tile
     * list instead of an error.
     */
    private val tileProvider: (GeoBounds, Int, IntRange, Size, TileScheme, DataTileFactory) -> List<DataTile<*>> =
        { bounds, zoom, zoomRange, tileSize, scheme, factory ->
            layer.map?.provideTilesWithDownSample(downSampleFactor, bounds, zoom, zoomRange, tileSize, scheme, factory) ?: emptyList()
        }

    /**
     * toInt truncates the fractional zoom, so a viewport at zoom 5.9 is fetched as level 5.
     */
    override fun fetch(
        viewport: MapViewport,
        time: Instant,
        endTime: Instant?,
        extra: Any?,
        callback: DataCallback?
    ): FetchProgress<*>? = source.fetch(
        bounds = viewport.bounds,
        zoomLevel = viewport.zoomLevel.toInt(),
        options = FeatureFetchOptions(
            dedupingEnabled = dedupingEnabled,
            blendingEnabled = blendingEnabled,
            preloaded = false,
            extra = extra,
            time = time,
            tileProvider = tileProvider
        ),
        addFeatures = callback
    )

    /**
     * Uses the same bounds, zoom truncation and tile provider as fetch, but deduping and blending
     * are fixed off here whatever the subclass returns.
     */
    override fun preload(
        viewport: MapViewport,
        time: Instant,
        endTime: Instant?,
        extra: Any?,
        callback: DataCallback?
    ): FetchProgress<*>? = source.fetch(
        bounds = viewport.bounds,
        zoomLevel = viewport.zoomLevel.toInt(),
        options = FeatureFetchOptions(
            dedupingEnabled = false,
            blendingEnabled = false,
            preloaded = true,
            extra = extra,
            time = time,
            tileProvider = tileProvider
        ),
        addFeatures = callback
    )

    internal abstract val dedupingEnabled: Boolean

    internal abstract val blendingEnabled: Boolean

    /**
     * Passed to provideTilesWithDownSample on every tile request, for fetch and preload alike.
     */
    internal abstract val downSampleFactor: Int
}
