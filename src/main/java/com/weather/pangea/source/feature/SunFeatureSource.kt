/*
 * Loads the features of one SUN feature product in tiles. A poller fetches product info
 * repeatedly, and processProductInfo derives the time sequence and zoom range, marks the source
 * ready and signals changes. fetch picks the closest time, asks the options' tile provider for the
 * covering tiles, and lets TiledSourceSupport download them through downloadTile, which parses
 * each tile's GeoJSON stream into features. The returned progress flattens the loaded tiles into
 * features.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Tile
import com.weather.pangea.core.nextId
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureFactory
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.TileState
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.data.parseGeoJson
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.feature.PangeaFeature
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpRequest
import com.weather.pangea.network.HttpRequestOptions
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.network.successOrNull
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.HttpPoller
import com.weather.pangea.source.Source
import com.weather.pangea.source.TiledSourceSupport
import com.weather.pangea.source.TiledSourceSupportStrategy
import com.weather.pangea.source.raster.SunRasterProduct
import com.weather.pangea.source.raster.sunRasterInfoDecoder
import com.weather.pangea.source.sunDataTimeFrom
import com.weather.pangea.time.TimeSpan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Features of a SUN feature service product, fetched as GeoJSON tiles at the latest polled time valid for
 * the requested one.
 */
class SunFeatureSource(
    val productKey: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    options: SunFeatureSourceOptions
) : FeatureSource(options.id ?: nextId("sun-feature-source")) {
    /**
     * Used for both the product info and the tile requests when the options give no endpoint.
     */
    private val endpoint = options.endpoint ?: "https://api.tiles.example/v3/FeatureServer"
    /**
     * The same validity drives both the product time sequence and each feature's own time in
     * addTime.
     */
    private val validity = options.validity ?: Validity.INFINITE_FORWARD
    private val zoomRangeOverride = options.zoomRange
    private val filter = options.filter
    /**
     * SupervisorJob keeps one failing poll or download from cancelling the rest. The scope is
     * cancelled in dispose.
     */
    private val scope = CoroutineScope(SupervisorJob() + options.coroutineContext)
    /**
     * The anonymous strategy forwards to the private downloadTile; 100 tiles is the limit when the
     * options give none.
     */
    private val support = TiledSourceSupport(scope, TileScheme.WMTS, options.tileLimit ?: 100, object : TiledSourceSupportStrategy {
        override suspend fun downloadTile(tile: DataTile<*>) = this@SunFeatureSource.downloadTile(tile)
    })
    /**
     * Null until product info arrives, or when the product has no sequence; fetch then builds
     * tiles with a null time.
     */
    private var sequence: TimeSequence? = null
    /**
     * Replaced on every product info, by the override or by 0..maxZoom.
     */
    private var zoomRange = Source.DEFAULT_ZOOM_RANGE

    /**
     * Gives each feature its own time from its properties.
     */
    private val addTime: FeatureFactory<FeatureOptions> = { _, properties ->
        time = sunDataTimeFrom(properties, validity)
        true
    }

    /**
     * Polls at the rate from the options, or at the TimeSpan built here when none is given. Errors
     * are reported through failedSource.
     */
    private val poller = HttpPoller<SunRasterProduct>(
        id,
        "Failed to retrieve product info for $productKey",
        options.pollingRate ?: TimeSpan(0, 0, 1, 0, 0),
        scope,
        failedSource,
        {
            // successOrNull turns any failed request or decode into null for the poller. The
            // product info is decoded with the raster product serializer.
            HttpRequest(HttpRequestOptions("$endpoint/series/product/$productKey?apiKey=$apiKey"), httpClient.workDispatcher, httpClient.engine)
                .executeForString { sunRasterInfoDecoder.decodeFromString(SunRasterProduct.serializer(), it) }.successOrNull
        },
        ::processProductInfo
    )

    init {
        // Polling starts at construction, not on activate; isReady stays false until the first
        // product info is processed.
        poller.start()
    }

    private fun processProductInfo(product: SunRasterProduct): Boolean {
        // Only the first sequence is used. Its times pass through the filter, and anything the
        // filter returns that is not a DataTime is dropped.
        val newSequence = product.calculateTimeSequences(validity).firstOrNull()?.let { it.copy(times = filter(it.times).filterIsInstance<DataTime>()) }
        // The override wins; otherwise a product with maxZoom 8 gives 0..8.
        val newZoomRange = zoomRangeOverride ?: (0..product.maxZoom)
        // Compared before assigning, so the change event fires only when the sequence or the range
        // differs, while markReady runs every time.
        val changed = newSequence != sequence || newZoomRange != zoomRange
        sequence = newSequence
        zoomRange = newZoomRange
        markReady()
        if (changed) changedSource.trigger(Unit)
        return true
    }

    private suspend fun downloadTile(tile: DataTile<*>): DataTile<*> {
        // A tile at x=3, y=5, z=4 gives xyz=3:5:4; time parameters are added only for
        // DataTimeInstant.
        val url = StringBuilder("$endpoint/tile?product=$productKey&apiKey=$apiKey&xyz=${tile.x}:${tile.y}:${tile.z}")
        (tile.time as? DataTimeInstant)?.let { time ->
            url.append("&ts=").append((time.runtime ?: time.instant).epochSeconds)
            // With a runtime, ts carries the runtime and fts the instant, for example runtime 1000
            // and instant 4600 give &ts=1000&fts=4600. Without a runtime, only ts carries the
            // instant.
            if (time.runtime != null) url.append("&fts=").append(time.instant.epochSeconds)
        }
        val result = HttpRequest(HttpRequestOptions(url.toString()), httpClient.workDispatcher, httpClient.engine).executeStreaming { stream ->
            val context = currentCoroutineContext()
            // The parser stops once the coroutine running the request is no longer active, as when
            // the fetch is cancelled. addTime gives each parsed feature its time.
            parseGeoJson(stream, { !context.isActive }, addTime)
        }
        return if (result is HttpSuccess<*>) {
            // A successful parse becomes a new loaded tile holding the feature set. Any other
            // outcome marks the requested tile as failed.
            DataTile(tile.x, tile.y, tile.z, tile.size, tile.time, result.result as Set<*>, TileState.LOADED, tile.scheme)
        } else {
            tile.changeState(TileState.FAILED)
        }
    }

    override fun fetch(
        bounds: GeoBounds,
        zoomLevel: Int,
        options: FeatureFetchOptions,
        addFeatures: ((FetchProgress<*>) -> Unit)?
    ): FetchProgress<Collection<PangeaFeature>>? {
        // Before the first product info there is nothing to fetch, so the result is null.
        if (!isReady) return null
        // A null sequence gives a null time.
        val time = sequence?.findClosest(options.time)
        // The zoom is clamped to the product range, so zoom 12 with range 0..8 requests zoom-8
        // tiles, always 256 pixels in the WMTS scheme.
        val tiles = options.tileProvider(bounds, zoomLevel.coerceIn(zoomRange), zoomRange, Tile.SIZE_256, TileScheme.WMTS) { x, y, z, size ->
            DataTile<Nothing>(x, y, z, size, time)
        }
        // Filled only after support.fetch returns, so callbacks that arrive before then find null
        // and are not forwarded.
        var progress: FeatureFetchProgress? = null
        // A null from support.fetch, for a fetch the previous token already covers, is returned as
        // null.
        val tileProgress = support.fetch(tiles, options.blendingEnabled, options.preloaded, options.extra) {
            progress?.let { addFeatures?.invoke(it) }
        } ?: return null
        return FeatureFetchProgress(tileProgress, options.dedupingEnabled).also { progress = it }
    }

    override fun activate() {
        super.activate()
        // The base source is activated before the poller, and deactivate undoes this in reverse
        // order.
        poller.activate()
    }

    override fun deactivate() {
        poller.deactivate()
        super.deactivate()
    }

    override fun dispose() {
        // Stops polling first, then ends tile support and cancels the scope, so nothing new starts
        // while the scope shuts down.
        poller.dispose()
        support.complete()
        scope.cancel()
        super.dispose()
    }

    /**
     * The features of the tiles fetched so far; with deduping, a feature in several tiles is given once.
     */
    private class FeatureFetchProgress(
        private val tiles: FetchProgress<List<DataTile<*>>>,
        private val dedupingEnabled: Boolean
    ) : FetchProgress<Collection<PangeaFeature>> {
        /**
         * Token, state and disposal all delegate to the tile progress.
         */
        override val token get() = tiles.token
        override val isPending get() = tiles.isPending
        override val failed get() = tiles.failed
        override val isDisposed get() = tiles.isDisposed
        override fun dispose() = tiles.dispose()
        /**
         * Recomputed on every read from the current tiles. Tile data that is not a Set adds no
         * features, and deduping keeps the first feature with each id, in tile order.
         */
        override val result: Collection<PangeaFeature>
            get() = tiles.result.flatMap { tile -> (tile.data as? Set<*>).orEmpty().filterIsInstance<Feature>() }
                .let { if (dedupingEnabled) it.distinctBy(Feature::id) else it }
    }
}
