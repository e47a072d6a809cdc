/*
 * Runs the map layers end to end under Robolectric. start authenticates against StubServer with
 * local radar enabled, creates a MapboxViewport on the lazily built MapView, and centres the
 * camera at zoom 6 on the lightning layer's point. Tests add layers through the SDK, then read
 * what the renderer holds: point features in the style's GeoJSON sources, storyboard frames, and
 * the AnimatorData that the local radar callback appends to data. Rendering and fetching finish
 * asynchronously, so almost every check waits through await.
 */
package com.weather.mapsdk.layers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.TileCoverOptions
import com.mapbox.maps.plugin.locationcomponent.location
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapSDKInitializer
import com.weather.mapsdk.addLayer
import com.weather.mapsdk.removeLayer
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode.FUTURE
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode.PAST
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode.PAST_FUTURE
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType.Radar
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.filter.TWCMapSDKFeatureFilter
import com.weather.mapsdk.interfaces.OnTWCMapSDKAnimatorCallback
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.styler.TWCMapSDKEarthquakeStyler
import com.weather.pangea.data.PointFeature
import com.weather.pangea.geography.*
import com.weather.pangea.map.MapView
import com.weather.pangea.mapbox.Callback
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.visual.ImageStyle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SdkLayersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sdk get() = TWCMapSDK.getInstance(ctx)
    private val mapView by lazy { MapView(ctx) }
    private val center = TWCMapSDKFeatureLayerType.Lightning.geoPoint
    private val data = mutableListOf<AnimatorData>()

    /**
     * Returns the first non-null result of f, idling the main looper before each try and sleeping
     * 20 ms after it; fails after 30 s. Boolean checks use takeIf so that false keeps waiting.
     */
    private fun <T> await(f: () -> T?): T {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            f()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Moves the main looper's clock ahead by ms and runs what falls due, for time-driven work such
     * as the arm's rotation.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Authenticates with a key the stand-in server knows; a map on [center]. */
    private fun start(): MapboxViewport {
        stub.StubServer.start()
        TWCMapSDKInitializer.enableLocalRadar = true
        var result: Any? = null
        TWCMapSDKInitializer.initialize(ctx, "full-key", "1001", object : OnTWCMapSDKAuthCallback {
            override fun onAuthSuccess(options: MapOptions) { result = options }
            override fun onAuthCancelled(sdk: TWCMapSDK) { result = "cancelled" }
            override fun onWeatherDataNotAvailable(sdk: TWCMapSDK) {}
            override fun onAuthFailure(message: String) { result = message }
        })
        // A failure or cancellation leaves a String in result, so this cast fails the test at
        // once.
        val key = (await { result } as MapOptions).mapboxKey
        var viewport: MapboxViewport? = null
        MapboxViewport.create(mapView, key, Callback { viewport = it })
        return await { viewport }.also { it.engine.setCamera(CameraOptions(Point.fromLngLat(center.longitude, center.latitude), 6.0)) }
    }

    private fun localRadar(vp: MapboxViewport) = TWCMapSDKLocalRadarLayer().also {
        // The callback is set before addLayer, so no data the layer reports after being added is
        // missed.
        it.callback = OnTWCMapSDKAnimatorCallback { d -> data += d }
        sdk.addLayer(vp, it)
    }

    /** The point features handed to the renderer, across its GeoJSON sources. */
    private fun MapboxViewport.drawn(): List<Feature> = engine.style!!.run {
        // Takes the source id of every style layer and reads each source once, even when several
        // layers share it. It parses the source's data string as a FeatureCollection; a source
        // without inline string data adds nothing.
        styleLayers.mapNotNull { getStyleLayerProperty(it.id, "source").value.contents as? String }.distinct()
            .flatMap { (getStyleSourceProperty(it, "data").value.contents as? String)?.let { j -> FeatureCollection.fromJson(j).features() }.orEmpty() }
    }

    private fun MapboxViewport.drawn(image: String) = drawn().filter { it.getStringProperty("image") == image }
    private fun MapboxViewport.arm(site: String = "KATL") = drawn("SweepingArmImage$site").single()
    private fun Feature.num(name: String) = getNumberProperty(name).toDouble()
    private fun Feature.miles(from: GeoPoint) = (geometry() as Point).let { GeoPoint(it.longitude(), it.latitude()) }.distanceTo(from).meters / 1609.344
    /**
     * Gives one frame count per storyboard span; the radar timeline uses four spans, past first
     * and future last, with the middle two empty.
     */
    private fun frames(vp: MapboxViewport) = vp.animator.storyBoard.map { it.frames }

    @Test
    fun locationLayersShowThePuckOrAccuracyRingAndTheCustomMarker() {
        val vp = start()
        val plugin = (mapView.engineView!!.view as com.mapbox.maps.MapView).location
        val puck = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        sdk.addLocationLayer(vp, true, puck)
        await { plugin.locationPuck.topImage?.takeIf { it.getPixel(0, 0) == Color.RED } }
        assertTrue(plugin.enabled && !plugin.showAccuracyRing)
        sdk.updateLocationLayerImageStyle(vp, Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888))
        await { plugin.locationPuck.topImage?.takeIf { it.width == 6 } }
        sdk.removeLocationLayer(vp)
        await { (!plugin.enabled).takeIf { it } }
        sdk.addLocationLayer(vp, false, null)
        await { plugin.showAccuracyRing.takeIf { it } }
        // The ring fill is blue at alpha 102 of 255, about 40%, with a solid blue border and no
        // top image.
        assertEquals(listOf(Color.argb(102, 0, 0, 255), Color.BLUE, null), listOf(plugin.accuracyRingColor, plugin.accuracyRingBorderColor, plugin.locationPuck.topImage))
        sdk.addCustomLocationLayer(vp, GeoPoint(-84.4, 33.7), puck)
        assertEquals(listOf(-84.4, 33.7), (await { vp.drawn("puckUserLocationImage").firstOrNull() }.geometry() as Point).coordinates())
        assertEquals(8, vp.engine.style!!.getStyleImage("puckUserLocationImage")!!.width)
        sdk.removeCustomLocationLayer(vp)
        await { vp.drawn("puckUserLocationImage").isEmpty().takeIf { it } }
    }

    @Test
    fun nationalRadarTilesCoverTheView() {
        val vp = start()
        sdk.addLayer(vp, TWCMapSDKRasterLayer(Radar))
        // an hour ahead, where the newest forecast run has frames whatever the minute
        vp.animator.startTime = kotlin.time.Instant.fromEpochMilliseconds(System.currentTimeMillis() + 3_600_000)
        // Lists the tile ids covering the view in 256-pixel tiles from zoom 0 to 22; both raster
        // sources must hold non-null data for each of them.
        val cover = vp.engine.tileCover(TileCoverOptions(256, 0, 22, true), null)
        for (id in listOf("raster_Radar_observed", "raster_Radar_future")) {
            val tiles = await { vp.engine.style!!.getStyleCustomRasterSourceTileData("${id}_source").takeIf { t -> t.isNotEmpty() && null !in t.values } }
            assertTrue(tiles.keys.containsAll(cover))
        }
    }

    @Test
    fun activeSiteShowsItsFramesAndSweepingArm() {
        val vp = start()
        val layer = localRadar(vp)
        assertEquals(3, listOf("KATL", "KDFW", "KMPX").count { vp.drawn("prirad$it").size == 1 })
        layer.activeRadarSiteId = "KATL"
        val last = await { data.lastOrNull()?.takeIf { it.past.size == 24 && it.future.isNotEmpty() } }
        // An active site shows 24 past frames, two empty spans and then the future. Past frames
        // are at least 300,000 ms (5 min) apart, and the future starts after them.
        assertEquals(listOf(24, 0, 0, last.future.size), frames(vp))
        assertTrue(last.past.zipWithNext { a, b -> b - a }.all { it >= 300_000 } && last.future.first() > last.past.last())
        await { layer.animatorInfoState.value.takeIf { it.frameNumber == 24 && it.frameCount == frames(vp).sum() } }
        // The national observed radar is hidden while a site is active and comes back when the id
        // names no site.
        assertEquals(0.0, vp.layers["raster_Radar_observed"]!!.opacity, 0.0)
        // the active site's arm turns once every 10 s; the others stay hidden
        idleFor(2500)
        // One turn per 10 s means 2.5 s gives 2.5 / 10 × 360 = 90 degrees, checked within 5.
        assertEquals(90.0, await { vp.arm().takeIf { it.num("opacity") == 1.0 && it.num("rotation") > 80 } }.num("rotation"), 5.0)
        assertEquals(0.0, vp.arm("KDFW").num("opacity"), 0.0)
        layer.activeRadarSiteId = "radar"
        await { vp.arm().takeIf { it.num("opacity") == 0.0 && vp.animator.storyBoard.size == 4 } }
        assertEquals(1.0, vp.layers["raster_Radar_observed"]!!.opacity, 0.0)
    }

    @Test
    fun featureLayersDrawTheirImagesAndLightningFollowsItsCentre() {
        val vp = start()
        // One layer per type in entry order; layers[2] is used below as the lightning layer, so
        // that order matters.
        val layers = TWCMapSDKFeatureLayerType.entries.map { TWCMapSDKFeatureLayer(it).also { l -> sdk.addLayer(vp, l) } }
        val images = await {
            vp.drawn().mapNotNull { it.getStringProperty("image") }.toSet()
                .takeIf { im -> listOf("earthquake_date", "temperature_plot", "lightning", "stormcell_type", "trop_", "test_trop_").all { p -> im.any { it.startsWith(p) } } }
        }
        assertTrue(images.none { it.endsWith("type2") } && images.any { it.startsWith("trop_tropical_past") })
        assertTrue(vp.drawn().any { it.getStringProperty("type") == "text" && it.getStringProperty("text").endsWith("°") })
        val strikes = vp.drawn("lightning")
        assertTrue(strikes.all { it.miles(center) <= 100 })
        val moved = GeoPoint(center.longitude + 2.0, center.latitude)
        val lightning = layers[2].apply { resetLightningLocation(moved.longitude, moved.latitude) }
        // Moving the centre 2 degrees east yields a new non-empty set of strikes, all within 100
        // miles of the new centre.
        val after = await { vp.drawn("lightning").takeIf { d -> d.isNotEmpty() && d != strikes && d.all { it.miles(moved) <= 100 } } }
        // Longitude 200 and latitude 95 are out of range; the layer keeps its strikes, so after
        // 500 ms the drawn set is unchanged.
        lightning.resetLightningLocation(200.0, 95.0)
        idleFor(500)
        assertEquals(after, vp.drawn("lightning"))
    }

    @Test
    fun localRadarTimelineModes() {
        val vp = start()
        val layer = localRadar(vp)
        // national: past 5 min apart within 2 h 5 min, future 15 min apart within 6 h
        val d = await { data.lastOrNull()?.takeIf { frames(vp) == listOf(it.past.size, 0, 0, it.future.size) } }
        val now = System.currentTimeMillis()
        // 125 min is 2 h 5 min and 300,000 ms is 5 min; future frames lie 0 to 360 min ahead, at
        // least 900,000 ms apart.
        assertTrue(d.past.all { now - it <= 125 * 60_000 } && d.past.zipWithNext { a, b -> b - a }.all { it >= 300_000 })
        assertTrue(d.future.all { it - now in 0..360 * 60_000 } && d.future.zipWithNext { a, b -> b - a }.all { it >= 900_000 })
        // progress: past frames 0..0.5, future frames 0.5..1 (moved again if a poll rebuilt the timeline)
        fun progressFollowsFrames() { for (i in 0..3) await {
            // Re-reads the spans on each try, so a timeline rebuilt by a poll mid-check is
            // followed.
            val (p, f) = frames(vp).takeIf { it.size == 4 }?.let { it[0] to it[3] } ?: return@await null
            // With p past and f future frames, frame 1 sits at progress 0, frame p at 0.5, frame
            // p+1 at 0.5 + 0.5/f and frame p+f at 1. For f = 24, frame p+1 gives about 0.5208.
            val (frame, progress) = listOf(1 to 0f, p to 0.5f, p + 1 to 0.5f + 0.5f / f, p + f to 1f)[i]
            if (vp.animator.playhead.frame != frame) vp.animator.playhead.move(frame)
            layer.animatorInfoState.value.takeIf { it.frameNumber == frame && it.frameCount == p + f && abs(it.progress - progress) < 1e-4 }
        } }
        progressFollowsFrames()
        layer.animationMode = PAST
        // PAST leaves one span of past frames and FUTURE one span of future frames, each over 20
        // long.
        await { data.last().takeIf { it.future.isEmpty() && it.past.size > 20 && frames(vp) == listOf(it.past.size) } }
        layer.animationMode = FUTURE
        await { data.last().takeIf { it.past.isEmpty() && it.future.size > 20 && frames(vp) == listOf(it.future.size) } }
        // with a site active: its own past frames, then the national future on the same four spans
        layer.activeRadarSiteId = "KATL"
        layer.animationMode = PAST_FUTURE
        await { data.last().takeIf { it.past.size == 24 && frames(vp) == listOf(24, 0, 0, it.future.size) } }
        progressFollowsFrames()
        layer.animationMode = PAST
        await { data.last().takeIf { it.past.size == 24 && it.future.isEmpty() && frames(vp) == listOf(24) } }
    }

    @Test
    fun sweepArmScaleAndPlayback() {
        val vp = start()
        val layer = localRadar(vp)
        // scale: the 230 km range in screen pixels over the arm image's width, times the density
        val scale = vp.arm("KATL").num("scale")
        val site = (vp.arm().geometry() as Point).let { GeoPoint(it.longitude(), it.latitude()) }
        // Projects the site and the point 230 km due north of it to screen pixels; their vertical
        // gap is the range on screen.
        val (a, b) = listOf(site, site.calculateDestination(0.0, fromKilometers(230.0))).map { vp.engine.pixelForCoordinate(Point.fromLngLat(it.longitude, it.latitude)) }
        val width = BitmapFactory.decodeResource(ctx.resources, R.drawable.local_radar_sweep_arm_white).width
        // Example: a 300-pixel gap at density 2 over a 600-pixel-wide image gives scale 1.0,
        // checked to 0.1%.
        assertEquals(abs(a.y - b.y) * ctx.resources.displayMetrics.density / width, scale, scale * 1e-3)
        layer.activeRadarSiteId = "KATL"
        await { vp.arm().takeIf { it.num("opacity") == 1.0 } }
        vp.engine.setCamera(CameraOptions(zoom = vp.engine.cameraState.zoom + 1))
        idleFor(100)
        // One more zoom level doubles distances on screen, so the scale doubles; waiting for over
        // 1.5 times skips the value drawn before the camera moved.
        assertEquals(2 * scale, await { vp.arm().num("scale").takeIf { it > scale * 1.5 } }, 1e-6)
        await { vp.animator.storyBoard.takeIf { it.sumOf { s -> s.frames } > 1 } }
        vp.animator.play()
        idleFor(1000)
        assertEquals(0.0, vp.arm().num("opacity"), 0.0)
        assertTrue(layer.animatorInfoState.value.isPlaying)
        vp.animator.stop()
        assertTrue(!await { layer.animatorInfoState.value.takeIf { !it.isPlaying } }.isPlaying)
    }

    @Test
    fun rebuildsKeepOneSetOfListenersAndRemovalStopsThem() {
        val vp = start()
        val layer = localRadar(vp)
        // Waits for four spans, then idles in rounds of 15 until a round adds no AnimatorData, so
        // pending rebuilds have run.
        fun settle() { await { frames(vp).takeIf { it.size == 4 } }; var n = -1; while (n != data.size) { n = data.size; repeat(15) { idleFor(0); Thread.sleep(20) } } }
        // Moves to frame 1 first so the counted move to frame 2 is a real change, then counts the
        // MapAnimation lines logged under MapSDKv2 for that move alone.
        fun logsPerMove(): Int {
            vp.animator.playhead.move(1)
            ShadowLog.clear()
            vp.animator.playhead.move(2)
            return ShadowLog.getLogsForTag("MapSDKv2").count { "MapAnimation" in it.msg }
        }
        settle()
        // Info logging makes the animator's per-move logs countable; finally removes those options
        // again.
        sdk.register(MapSdkOptions(TWCLogLevel.Info))
        try {
            val once = logsPerMove()
            assertTrue(once > 0)
            layer.animationMode = PAST_FUTURE
            settle()
            // A rebuild must not add listeners: one move logs as many lines as before.
            assertEquals(once, logsPerMove())
            // a rebuild still pending at removal does not run, and the animator no longer reports
            layer.animationMode = PAST
            sdk.removeLayer(vp, layer)
            repeat(25) { idleFor(0); Thread.sleep(20) }
            // Four spans remain, so the PAST rebuild set before removal never ran, and a move logs
            // nothing once the layer is gone.
            assertEquals(4, frames(vp).size)
            assertEquals(0, logsPerMove())
        } finally {
            TWCMapSDK.optionsHolder.remove(TWCOptions.MapSdkOptions)
        }
    }

    @Test
    fun featureRules() {
        val vp = start()
        val styler = TWCMapSDKEarthquakeStyler(ctx, vp)
        // Builds a quake from a magnitude and an age in hours, or from an explicit validTime, and
        // lists the image source and scale of each style returned.
        fun quake(mag: Any, hours: Double, time: Any = System.currentTimeMillis() - (hours * 3_600_000).toLong()) =
            styler.style(PointFeature(center, mapOf("mag" to mag, "validTime" to time))).map { (it.style as ImageStyle).run { source to scale } }
        // A quake 1 h old at magnitude 1.5 gives date1 at scale 0.6, 7 h at 5.75 gives date2 at
        // 1.0, and 23.9 h at 10 gives date3 at 1.4. A time 2 h ahead is styled as a recent one.
        assertEquals(listOf("earthquake_date1" to 0.6), quake(1.5, 1.0))
        assertEquals(listOf("earthquake_date2" to 1.0), quake(5.75, 7.0))
        assertEquals(listOf("earthquake_date3" to 1.4), quake(10, 23.9))
        assertEquals(listOf("earthquake_date1" to 0.6), quake(1.5, -2.0))
        // No style is given below magnitude 1.5 or above 10, when older than 24 h, for a String
        // magnitude, or for a validTime of 1000 ms after the epoch.
        assertTrue(listOf(quake(1.4, 1.0), quake(10.1, 1.0), quake(5, 24.1), quake("5", 1.0), quake(5, 1.0, 1000)).all { it.isEmpty() })
        // lightning keeps strikes within 100 miles of its centre
        val filter = TWCMapSDKFeatureFilter(GeoCircle(center, 100.0.toMiles()))
        val at = { miles: Double, bearing: Double -> PointFeature(center.calculateDestination(bearing, miles.toMiles()), emptyMap<String, Any>()) }
        assertEquals(listOf(true, false, false), listOf(at(99.0, 135.0), at(101.0, 0.0), at(101.0, 270.0)).map(filter::filter))
        // Without MapOptions each layer kind must throw TWCMapException from addLayer and add
        // nothing; finally puts the options back.
        val options = TWCMapSDK.optionsHolder.remove(TWCOptions.MapOptions)!!
        try {
            listOf(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Lightning), TWCMapSDKRasterLayer(Radar), TWCMapSDKLocalRadarLayer())
                .forEach { assertThrows(TWCMapException::class.java) { sdk.addLayer(vp, it) } }
            assertTrue(vp.layers.items.isEmpty())
        } finally {
            TWCMapSDK.optionsHolder[TWCOptions.MapOptions] = options
        }
    }
}
