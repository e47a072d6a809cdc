/*
 * Serves raster tiles for one product whose time sequences, zoom range and bounds come from a
 * product-info request that is polled repeatedly. During construction, init builds the metadata
 * URL, an HttpPoller that decodes each response and passes it to processProductInfo, and a fixed
 * tile endpoint, then starts polling. processProductInfo updates zoomRange, maximumBounds and the
 * sequences in the delegated SimpleSlidingTemporal, marks the source ready, and triggers
 * changedSource when the sequences change. Tile URLs and Tileset templates are tileEndpoint with
 * coordinate and time parameters appended. Activation, deactivation and disposal are passed to the
 * poller as well as to the base class.
 */
package com.weather.pangea.source.raster

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.intersection
import com.weather.pangea.core.nextId
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.SimpleSlidingTemporal
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpRequest
import com.weather.pangea.network.HttpRequestOptions
import com.weather.pangea.network.successOrNull
import com.weather.pangea.source.HttpPoller
import com.weather.pangea.source.Source
import com.weather.pangea.source.SunStencil
import com.weather.pangea.source.Tileset
import com.weather.pangea.time.getCurrentTime
import com.weather.pangea.time.TimeSpan
import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers

/**
 * Data time based raster source whose sequences and zoom range come from a polled product info service.
 */
class SunRasterSource(
    val productKey: String,
    val productSet: String = "",
    private val apiKey: String,
    private val httpClient: HttpClient,
    private val endpoint: String = "https://api.tiles.example/v3/TileServer",
    slideSequence: Boolean = true,
    pollingRate: TimeSpan = TimeSpan(0, 0, 1, 0, 0),
    tileLimit: Int = 100,
    validity: Validity = Validity.INFINITE_FORWARD,
    private val stencil: SunStencil? = null,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    id: String = nextId("sun-raster-source"),
    earliestValidity: Validity? = null,
    latestValidity: Validity? = null,
    private val temporal: SimpleSlidingTemporal = SimpleSlidingTemporal(slideSequence, validity, earliestValidity, latestValidity),
    val tileSize: Size = Tile.SIZE_256,
    filter: SequenceFilter = Source.unfiltered(),
    private val zoomRangeOverride: IntRange? = null
) : AbstractHttpRasterSource(httpClient, coroutineContext, tileLimit, TileScheme.WMTS, id), Temporal by temporal {
    /**
     * Holds the becameStale subscription so that dispose can release it.
     */
    private val disposables = CompositeDisposable()
    private val metaUrl: String

    private val poller: HttpPoller<SunRasterProduct>
    private val tileEndpoint: String

    /**
     * Set to the current time after each poll that changed the sequences.
     */
    private var metaLastModified: Instant? = null
    /**
     * Stays at world bounds until the first product info replaces it with the product's bounding
     * box.
     */
    private var maximumBounds: GeoBounds? = GeoBounds.WORLD

    /**
     * 0..-1 is an empty range, so without an override no zoom level is offered until product info
     * arrives.
     */
    var zoomRange: IntRange = zoomRangeOverride ?: 0..-1
        private set

    override var currentSequence: TimeSequence?
        get() = temporal.currentSequence
        set(value) {
            // Assigning the sequence that is already current does nothing, so listeners are
            // notified only on a real change.
            if (value != temporal.currentSequence) {
                temporal.currentSequence = value
                changedSource.trigger(Unit)
            }
        }

    /**
     * Maps an options object onto the primary constructor; a null polling rate or id falls back to
     * the same defaults the primary constructor uses.
     */
    constructor(
        productKey: String,
        productSet: String,
        apiKey: String,
        httpClient: HttpClient,
        options: SunRasterSourceOptions
    ) : this(
        productKey,
        productSet,
        apiKey,
        httpClient,
        endpoint = options.endpoint,
        slideSequence = options.slideSequence,
        pollingRate = options.pollingRate ?: TimeSpan(0, 0, 1, 0, 0),
        tileLimit = options.tileLimit,
        validity = options.validity,
        stencil = options.stencil,
        coroutineContext = options.coroutineContext,
        id = options.id ?: nextId("sun-raster-source"),
        earliestValidity = options.earliestValidity,
        latestValidity = options.latestValidity,
        tileSize = options.tileSize,
        filter = options.filter,
        zoomRangeOverride = options.zoomRange
    )

    init {
        // Without a product set the product is queried directly, otherwise the set is filtered to this product
        metaUrl = when (productSet.isEmpty()) {
            true -> "$endpoint/series/product/$productKey?apiKey=$apiKey"
            else -> "$endpoint/series/productSet?apiKey=$apiKey&productSet=$productSet&filter=$productKey"
        }

        poller = HttpPoller(
            id,
            "Failed to retrieve product info for $productKey",
            pollingRate,
            scope,
            failedSource,
            {
                // The response is decoded using the same productSet choice as metaUrl; a set
                // response is a map keyed by product key, and getValue throws if productKey is
                // absent; a failed request yields null through successOrNull.
                HttpRequest(HttpRequestOptions(metaUrl), httpClient.workDispatcher, httpClient.engine).executeForString {
                    when (productSet.isEmpty()) {
                        true -> sunRasterInfoDecoder.decodeFromString(SunRasterProduct.Companion.serializer(), it)
                        else -> sunRasterInfoDecoder.decodeFromString(SunRasterSeries.Companion.serializer(), it).seriesInfo.getValue(productKey)
                    }
                }.successOrNull
            },
            ::processProductInfo
        )

        // Built once from product, apiKey, stencil query and tile-size parameter; createTileUrl
        // and createTemplates only append to it.
        tileEndpoint = "$endpoint/tile?product=$productKey&apiKey=$apiKey" + getQuery(stencil) + getSunTileSizeQueryParam(tileSize)

        // Applies the initial filter through the same path as later changes, so any notification
        // follows the same rules.
        setFilter(filter)

        disposables += poller.becameStale.subscribe {
            // Stale product info clears all sequences; listeners hear of it only if that actually
            // removed something.
            if (temporal.updateSequences(emptyList())) {
                changedSource.trigger(Unit)
            }
        }

        // Polling starts last because the request lambda and processProductInfo read metaUrl,
        // tileEndpoint and the filter set above.
        poller.start()
    }

    /**
     * Chooses the times of each sequence; setting it works as [setFilter].
     */
    var filter: SequenceFilter
        get() = temporal.filter
        /**
         * The JVM name keeps this setter from clashing with the setFilter function, which has the
         * same signature.
         */
        @JvmName("changeFilter") set(value) = setFilter(value)

    fun setFilter(value: SequenceFilter) {
        if (temporal.updateFilter(value)) {
            changedSource.trigger(Unit)
        }
    }

    /**
     * Runs for each decoded product and always returns true; the source is marked ready on every
     * call, but changedSource fires only when the sequences change, not when only zoom or bounds
     * change.
     */
    private fun processProductInfo(product: SunRasterProduct): Boolean {
        // 512-pixel tiles use one zoom level fewer, floored at 0: a maxZoom of 8 gives 7, and a
        // maxZoom of 0 stays 0.
        val maxSunZoom = if (tileSize == Tile.SIZE_512) {
            (product.maxZoom - 1).coerceAtLeast(0)
        } else {
            product.maxZoom
        }

        // An override is clipped to the product's levels: with maxSunZoom 7, an override of 3..10
        // gives 3..7; if intersection returns null, as for 9..12, the range becomes the empty
        // -1..-1.
        zoomRange = zoomRangeOverride?.let {
            intersection(0..maxSunZoom, it) ?: (-1..-1)
        } ?: (0..maxSunZoom)

        maximumBounds = product.bb.bounds

        // Uses the validity from the Temporal delegate.
        val sequencesChanged = temporal.updateSequences(product.calculateTimeSequences(validity))

        markReady()

        if (sequencesChanged) {
            metaLastModified = getCurrentTime()
            changedSource.trigger(Unit)
        }

        return true
    }

    /**
     * The capacity leaves room for the xyz and time parameters appended to the endpoint.
     */
    private fun createTileUrl(tile: Tile, time: DataTime?): String = with(StringBuilder(tileEndpoint.length + 50)) {
        append(tileEndpoint)
        append("&xyz=")
        append(tile.x)
        append(':')
        append(tile.y)
        append(':')
        append(tile.z)

        // A null time or a non-instant time yields a URL without time parameters.
        if (time is DataTimeInstant) {
            addTime(time)
        }

        toString()
    }

    /**
     * Produces a single template with {x}, {y} and {z} placeholders in place of concrete tile
     * coordinates.
     */
    private fun createTemplates(time: DataTimeInstant): List<String> = with(StringBuilder(tileEndpoint.length + 50)) {
        append(tileEndpoint)
        append("&xyz={x}:{y}:{z}")
        addTime(time)

        listOf(toString())
    }

    private fun StringBuilder.addTime(time: DataTimeInstant) {
        val runTime = time.runtime

        // A forecast time sends its run time as ts and its valid time as fts: a runtime of 1000 s
        // and an instant of 4600 s append "&ts=1000&fts=4600"; without a runtime only
        // "&ts=<instant seconds>" is appended.
        if (runTime == null) {
            append("&ts=")
            append(time.instant.epochSeconds)
        } else {
            append("&ts=")
            append(runTime.epochSeconds)
            append("&fts=")
            append(time.instant.epochSeconds)
        }
    }

    override fun HttpClient.createRequest(tile: Tile, time: DataTime?): HttpRequest {
        val requestUrl = createTileUrl(tile, time)

        val options = HttpRequestOptions(requestUrl)

        return HttpRequest(options, workDispatcher, engine)
    }

    /**
     * Removes the apiKey parameter, together with its trailing ampersand, from the logged URL.
     */
    override fun createLoggingData(url: String) =
        "source: SunRasterSource, productKey: $productKey, productSet: $productSet, " +
            "url: ${url.replace("apiKey=${this.apiKey}&", "")}"

    override fun findTileset(time: Instant): Tileset? {
        val sequence = currentSequence

        // Returns null when there is no current sequence or it has no closest time.
        val timeInstant = sequence?.findClosest(time) as DataTimeInstant? ?: return null
        val urlTemplates = createTemplates(timeInstant)

        return Tileset(
            zoomRange = zoomRange,
            urlTemplates = urlTemplates,
            tileSize = tileSize,
            maximumBounds = maximumBounds,
            time = timeInstant
        )
    }

    /**
     * The base class activates before polling resumes; deactivate reverses this order.
     */
    override fun activate() {
        super.activate()
        poller.activate()
    }

    override fun deactivate() {
        poller.deactivate()
        super.deactivate()
    }

    /**
     * Completes the temporal first, then drops the stale subscription and the poller before the
     * base class disposes.
     */
    override fun dispose() {
        temporal.complete()
        disposables.dispose()
        poller.dispose()
        super.dispose()
    }

    companion object
}
