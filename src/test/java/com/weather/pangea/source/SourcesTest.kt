/*
 * Exercises raster and feature sources on a Robolectric map, and the HTTP poller, loading tile
 * cache and TiledSourceSupport beneath them. The map tests add a source or layer and then poll
 * with waitFor, which keeps running main-looper work so that main-thread callbacks can land. The
 * lower-level tests drive scheduling themselves, with an Unconfined scope or by idling the looper
 * by hand.
 */
package com.weather.pangea.source

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.weather.pangea.core.Size
import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.*
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.feature.*
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.*
import com.weather.pangea.mapbox.*
import com.weather.pangea.network.*
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.source.feature.*
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.TimeSpan
import kotlinx.coroutines.*
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Raster and feature sources on the stand-in server and renderer, and the poller, tile cache and tiled support they rest on. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val client by lazy { stub.StubServer.start(); createHttpClient(OkHttpClient(), HttpClientOptions()) }
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // check throws IllegalStateException if the condition is still false after 20 seconds.
        // Between checks the main looper runs due work and the thread sleeps 10 ms so that
        // background loads can finish.
        while (!cond()) check(System.currentTimeMillis() < end).also { idle(0); Thread.sleep(10) }
    }

    private fun viewport(): AndroidMapboxViewport {
        var map: AndroidMapboxViewport? = null
        createMapboxViewport(MapView(RuntimeEnvironment.getApplication()), "pk.test", MapViewportOptions(), MapboxViewportOptions()) { map = it }
        return map!!.apply { engine.setCamera(CameraOptions.Builder().center(Point.fromLngLat(-95.0, 38.0)).zoom(4.0).build()) }
    }

    @Test
    fun radarTilesReachTheRenderer() {
        val map = viewport()
        val source = SunRasterSource("radar", "", "sun-1001", client)
        val layer = RasterLayer(source)
        map.sources.add(source.id, source)
        map.layers.add(layer.id, layer)
        val style = map.engine.style!!
        val tiles = { style.getStyleCustomRasterSourceTileData("${layer.id}_source").values }
        // Waits until there are 12 tile entries and none of them is still null, because the count
        // alone can be reached before the data arrives.
        waitFor { tiles().size == 12 && tiles().all { it != null } }
        assertEquals(0..10, source.zoomRange)
        assertEquals(25, source.currentSequence!!.times.size)
        assertTrue(tiles().all { it!!.width == 256 } && tiles().any { i -> i!!.data.any { it != 0.toByte() } } && style.styleLayerExists("${layer.id}_layer"))
    }

    @Test
    fun forecastRunsFilterValidityStaleAndZoomOverride() {
        // A 30 ms pollingRate keeps polls frequent in the test, and latestValidity makes the
        // newest time valid for 5 minutes past its instant.
        val source = SunRasterSource("radarFcst", "wsi_b2b", "sun-1001", client, pollingRate = TimeSpan(milliseconds = 30),
            latestValidity = Validity(TimeSpan(minutes = 5), TimeSpan.ZERO), zoomRangeOverride = 3..12).apply { activate() }
        waitFor { source.isReady }
        // The override 3..12 comes back as 3..8, so the product's own levels limit the top end;
        // with no overlap at all, as in tooDeep, the range is -1..-1.
        assertEquals(3..8, source.zoomRange)
        val latest = source.currentSequence!!
        // Two runs are kept, newest first, and the second is exactly one hour older.
        assertEquals(listOf(latest.runtime, latest.runtime!! - TimeSpan(hours = 1).duration), source.sequences.map { it.runtime })
        val last = latest.times.last() as DataTimeInstant
        assertEquals(24 to last.instant + TimeSpan(minutes = 5).duration, latest.times.size to last.validRange.endInclusive)
        var changes = 0
        source.changed.subscribe { changes++ }
        // Setting filter re-filters the current run at once, giving one changed event, 4 of the 24
        // times and the same runtime.
        source.filter = { it.take(4) }
        assertEquals(Triple(1, 4, latest.runtime), source.currentSequence!!.let { Triple(changes, it.times.size, it.runtime) })
        source.deactivate()
        Thread.sleep(200)
        idle(1000) // stale: the sequences are dropped
        assertTrue(source.sequences.isEmpty() && changes == 2)
        // the harmless mistake: an override above the product's levels leaves no level
        val tooDeep = SunRasterSource("radar", "", "sun-1001", client, zoomRangeOverride = 12..14).apply { activate() }
        waitFor { tooDeep.isReady }
        assertEquals(-1..-1, tooDeep.zoomRange)
    }

    @Test
    fun earthquakesAreFilteredAndStyledIntoOverlays() {
        val map = viewport()
        val source = SunFeatureSource("earthquakes", "sun-1001", client, SunFeatureSourceOptions())
        val styler = object : FeatureStyler {
            // The radius is the feature's mag, so each marker can be checked against its own
            // feature below.
            override fun style(feature: Feature) = listOf(CircleMarker((feature.properties["mag"] as Number).toDouble(), feature.geometry as GeoPoint))
        }
        val layer = FeatureLayer(source, FeatureLayerOptions().withFeatureStyler(styler)
            .withFeatureFilterer { (it.properties["mag"] as Number).toDouble() >= 2.0 })
        map.layers.add(layer.id, layer)
        waitFor { layer.overlays.isNotEmpty() && !layer.isLoading }
        val radii = layer.overlays.map { (it as CircleMarker).radius }
        assertTrue(radii.all { it >= 2.0 })
        assertEquals(layer.overlays.map { it.feature!!.properties["mag"] }, radii)
        val data = map.engine.style!!.getStyleSourceProperty("${layer.id}_source", "data").value.contents as String
        // Counts the Point geometries in the GeoJSON held by the map style, which shows every
        // overlay also reached the style's source data.
        assertEquals(radii.size, Regex("\"Point\"").findAll(data).count())
        layer.setFeatureFilterer { false }
        assertTrue(layer.overlays.isEmpty())
    }

    @Test
    fun featureFilterChoosesTheTimesFetched() {
        val map = viewport()
        val source = SunFeatureSource("stormCells", "sun-1001", client, SunFeatureSourceOptions().withFilter { it.take(1) })
        val layer = FeatureLayer(source, FeatureLayerOptions().withFeatureStyler(object : FeatureStyler {
            override fun style(feature: Feature) = listOf(CircleMarker(1.0, feature.geometry as GeoPoint))
        }))
        map.layers.add(layer.id, layer)
        waitFor { layer.overlays.isNotEmpty() && !layer.isLoading }
        // the oldest of the product's times, two hours back, not the latest
        val times = layer.overlays.map { (it.feature!!.properties["validTime"] as Number).toLong() }.toSet()
        // 115 minutes rather than 120 leaves five minutes of slack under the two-hour age.
        assertTrue(times.size == 1 && System.currentTimeMillis() - times.single() >= 115 * 60_000)
    }

    @Test
    fun pollerRetriesUntilAnswered() {
        val log = mutableListOf<Any>()
        val failed = createEventSource<String>().apply { subscribe { log += it } }
        var attempts = 0
        // The fetch block gives null, treated as no answer, on its first two calls and the attempt
        // number from the third on. The last block logs each answer, and failed would log any
        // string it emits.
        val poller = HttpPoller("p", "no info", TimeSpan(milliseconds = 20), CoroutineScope(Dispatchers.Main), failed,
            { (++attempts).takeIf { it >= 3 } }, { log += it })
        poller.start()
        idle(0)
        // start alone does not poll; polling begins only with activate.
        assertEquals(0, attempts)
        poller.activate()
        idle(0); idle(1000)
        // Two attempts fail within the first second, and nothing is logged because failed has not
        // fired for them.
        assertEquals(2 to emptyList<Any>(), attempts to log)
        idle(1000)
        // a poll answered on a retry is a success, so the next one follows at the polling rate
        assertEquals(listOf<Any>(3) to 1, log to poller.pollCount)
        idle(20)
        assertEquals(listOf<Any>(3, 4) to 2, log to poller.pollCount)
    }

    private fun tile(x: Int, y: Int, z: Int, scheme: TileScheme = TileScheme.WMTS) = DataTile<Nothing>(x, y, z, Size(256.0, 256.0), tileScheme = scheme)

    /**
     * Tiles in column 7 always fail. Every other tile loads with data naming its z and y, which
     * tells a cached hit apart by its content.
     */
    private val loader: suspend (DataTile<*>) -> DataTile<*> = { t ->
        if (t.x == 7) t.changeState(TileState.FAILED) else DataTile(t.x, t.y, t.z, t.size, t.time, "z${t.z}y${t.y}", TileState.LOADED, t.scheme)
    }

    @Test
    fun tileCacheHitsMissesAndPlaceholders() {
        // Dispatchers.Unconfined runs the loader inside findTile, so the first miss's request is
        // already complete when findTile returns.
        val cache = LoadingDataTileCache(CoroutineScope(Dispatchers.Unconfined), 10, TileScheme.WMTS, loader)
        val find = { t: DataTile<*>, blend: Boolean -> cache.findTile(t, blend) { _, _ -> } }
        val miss = find(tile(0, 0, 1), true) as CacheMiss
        assertTrue(miss.request.isComplete && miss.placeholder == null)
        assertEquals("z1y0", (find(tile(0, 0, 1), true) as CacheHit).tile.data)
        // TMS row 1 at z1 is the cached WMTS row 0, handed back in TMS
        assertEquals(TileScheme.TMS to 1, (find(tile(0, 1, 1, TileScheme.TMS), false) as CacheHit).tile.let { it.scheme to it.y })
        // At zoom 3, tile (1,1) has the z1 ancestor (0,0), since 1 >> 2 = 0 for both x and y. That
        // cached tile is offered as the placeholder while blend is true.
        assertEquals(tile(0, 0, 1), (find(tile(1, 1, 3), true) as CacheMiss).placeholder)
        assertNull((find(tile(1, 2, 3), false) as CacheMiss).placeholder)
        // Failures are not kept: asking again for the failed tile gives another miss.
        assertTrue((find(tile(7, 0, 3), false) as CacheMiss).request.isFailed && find(tile(7, 0, 3), false) is CacheMiss)
    }

    @Test
    fun tiledSupportReusesTheSameRequest() {
        val support = TiledSourceSupport(CoroutineScope(Dispatchers.Main), TileScheme.WMTS, 10, object : TiledSourceSupportStrategy {
            override suspend fun downloadTile(tile: DataTile<*>) = loader(tile)
        })
        val tiles = listOf(tile(0, 0, 1), tile(7, 0, 3))
        var updates = 0
        // Loads run on the main looper, so fetch first returns a pending request with no tiles;
        // the callback fires once for each finished tile.
        val first = support.fetch(tiles, false, false, null) { updates++ }!!
        assertTrue(first.isPending && first.result.isEmpty())
        idle(0)
        assertEquals(2 to 1, updates to first.failed)
        assertEquals(listOf("z1y0"), first.result.mapNotNull { it.data })
        // With the same token and both flags false, fetch gives null instead of a new request.
        // With the second argument true it gives one.
        assertNull(support.fetch(tiles, false, false, first.token) {})
        assertNotNull(support.fetch(tiles, true, false, first.token) {})
        assertTrue(support.fetch(tiles, true, true, null) {}!!.result.isEmpty())
    }
}
