/*
 * Drives a viewport built on a Robolectric MapView and reads the resulting Mapbox style back to
 * check its behavior. It covers the initial camera and bounds, changes of basemap, terrain, sky
 * and projection, ornament placement, and layer order and slots. It also covers zoom and time
 * visibility with fades, loading and failure events, and how overlays become GeoJSON features.
 * Viewports are created through a callback that the helpers read right after the call. Each
 * overlay layer is checked through style layers named "<id>_<kind>" and a source named
 * "<id>_source".
 */
package com.weather.pangea.mapbox

import com.mapbox.bindgen.Value
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.weather.pangea.core.*
import com.weather.pangea.geography.*
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.map.*
import com.weather.pangea.mapbox.internal.getSky
import com.weather.pangea.mapbox.internal.getTerrain
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.overlay.*
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.visual.*
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.mapbox.maps.MapView as MapboxMapView

/**
 * ARGB color constants; as internal members of this package they are also used by StylesTest.
 */
internal val RED = 0xFFFF0000.toInt()
internal val BLUE = 0xFF0000FF.toInt()

/**
 * Makes the protected drawing, loading and failure hooks of ShapeLayer callable from tests.
 */
class TestLayer(id: String, zoom: DoubleRange, fadeIn: DoubleRange? = null, fadeOut: DoubleRange? = null,
                time: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE) :
    ShapeLayer(id, 1.0, zoom, time, false, false, fadeIn, fadeOut, LayerSlot.TOP) {
    fun show(vararg overlays: Overlay) = showOverlays(overlays.toList())
    fun load(loading: Boolean) = setLoadingState(loading)
    // A null token clears the failure, and any other token marks one.
    fun fail(token: Any?) = if (token == null) clearFailure() else markFailure(token)
}

@RunWith(RobolectricTestRunner::class)
class MapboxViewportTest {
    private val mapView = MapView(RuntimeEnvironment.getApplication())
    private val engineView get() = mapView.engineView!!.view as MapboxMapView

    private fun create(options: MapboxViewportOptions = MapboxViewportOptions(), token: String = "pk.test"): AndroidMapboxViewport {
        lateinit var vp: AndroidMapboxViewport
        createMapboxViewport(mapView, token, MapViewportOptions(), options) { vp = it }
        return vp
    }

    private fun AndroidMapboxViewport.ids() = engine.style!!.styleLayers.map { it.id }
    /**
     * Decodes the GeoJSON data of the layer's source and keys each feature by its "id" property.
     */
    private fun AndroidMapboxViewport.features(id: String) = FeatureCollection.fromJson(engine.style!!
        .getStyleSourceProperty("${id}_source", "data").value.contents as String).features()!!.associateBy { it.getStringProperty("id") }
    private fun overlays(id: String, vararg overlays: Overlay) = OverlayLayer(StaticOverlaySource().apply { change(overlays.toList()) }, id)
    private fun fails(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)

    @Test
    fun createsMapFromViewportOptions() {
        // A blank token produces a viewport without a style.
        assertNull(create(token = " ").engine.style)
        mapView.viewportOptions = MapViewportOptions().apply { zoomRange = DoubleRange(5.0, 12.0); pitchRange = DoubleRange(0.0, 60.0) }
        lateinit var vp: MapboxViewport
        MapboxViewport.create(mapView, "pk.test", Callback { vp = it })
        // The options zoom of 5 becomes an engine camera zoom of 4, one level lower.
        assertEquals(listOf(5.0, 4.0, 11.25), listOf(vp.zoomLevel, vp.engine.cameraState.zoom, vp.bounds.east))
        // The zoom range 5–12 becomes engine bounds 4–11, and max pitch 60 passes through
        // unchanged.
        with(vp.engine.getBounds()) { assertEquals(listOf(4.0, 11.0, 60.0), listOf(minZoom, maxZoom, maxPitch)) }
        assertEquals("mapbox://styles/mapbox/standard", vp.engine.style!!.styleURI)
        // By default the logo and compass are shown, the scale bar is hidden, and a touch handler
        // is attached.
        assertTrue(engineView.logo.enabled && engineView.compass.enabled && !engineView.scalebar.enabled && mapView.touch != null)
        fails { MapViewportOptions().zoomRange = DoubleRange(12.0, 5.0) }
    }

    @Test
    fun changesBasemapTerrainSkyAndProjection() {
        val vp = create()
        val standard = vp.engine.style!!
        val dusk = MapboxBasemapStandard(lightPreset = LightPreset.DUSK, theme = "{\"colors\":1}")
        var calls = 0
        // A change within the standard basemap is applied to the current style object rather than
        // loading a new style.
        vp.changeBasemap(dusk) { calls++ }
        assertSame(standard, vp.engine.style)
        // Reading the configuration back gives the same basemap once the font is ignored.
        assertEquals(dusk, standard.readStandardBasemap(dusk.source, emptyMap()).copy(font = null))
        val terrain = MapboxTerrain("mapbox://mapbox.terrain-rgb", 1.5, 512, 2..14)
        vp.changeTerrain(terrain)
        assertEquals(terrain, standard.getTerrain())
        val sky = MapboxSky(DoubleLiteral(0.2), ColorLiteral(BLUE), horizonRange = DoubleRange(1.0, 5.0))
        vp.changeSky(sky)
        assertEquals(sky, standard.getSky())
        vp.projection = MapProjection.GLOBE
        vp.layers.add("ov", overlays("ov", CircleMarker(3.0, GeoPoint(1.0, 1.0))))
        // Changing the style URI loads a new style; the globe projection carries over and the
        // overlay layer is added again.
        vp.changeBasemap("mapbox://styles/mapbox/dark-v11", MapboxBasemapOptions()) { calls++ }
        val dark = vp.engine.style!!
        assertEquals(listOf("mapbox://styles/mapbox/dark-v11", "globe"), listOf(dark.styleURI, dark.getStyleProjectionProperty("name").value.contents))
        assertEquals(listOf("ov_circles"), vp.ids())
        vp.changeBasemap("no basemap") { calls++ }
        // The callback has run for all three changes, and after the "no basemap" change the
        // viewport still reports a basemap change in progress.
        assertTrue(calls == 3 && vp.isBasemapChanging)
        vp.changeTerrain(terrain)
        // Terrain requested during that change is not applied to the current style.
        assertNull(dark.getTerrain())
    }

    @Test
    fun showsHidesAndMovesOrnaments() {
        val vp = create(MapboxViewportOptions(logoEnabled = false, scaleBarEnabled = true).apply {
            compass.anchor = Anchor.BOTTOM_RIGHT
            compass.offset = Point(-10.0, -20.0)
            scaleBar.usingMetricUnits = false
        })
        assertTrue(!engineView.logo.enabled && engineView.scalebar.enabled && !vp.scaleBar.usingMetricUnits)
        // An offset of (-10, -20) from the bottom-right anchor gives right and bottom margins of
        // 10 and 20.
        assertEquals(listOf(10f, 20f), listOf(engineView.compass.marginRight, engineView.compass.marginBottom))
        vp.logo.show()
        vp.logo.anchor = Anchor.TOP_RIGHT
        vp.logo.offset = Point(-8.0, 12.0)
        // From TOP_RIGHT, an offset of (-8, 12) gives right margin 8 and top margin 12, and clears
        // the left margin.
        assertEquals(listOf(8f, 12f, 0f), engineView.logo.run { listOf(marginRight, marginTop, marginLeft) })
        vp.compass.hideWhenNotRotated = true
        vp.scaleBar.usingMetricUnits = true
        vp.attribution.hide()
        assertTrue(engineView.logo.enabled && engineView.compass.fadeWhenFacingNorth && engineView.scalebar.distanceUnits.name == "METRIC")
        fails { vp.logo.anchor = Anchor.CENTER }
        // The rejected CENTER anchor leaves the previous anchor in place.
        assertEquals(Anchor.TOP_RIGHT, vp.logo.anchor)
    }

    @Test
    fun arrangesMovesAndRemovesLayers() {
        val vp = create()
        for (id in listOf("a", "b")) vp.layers.add(id, overlays(id, CircleMarker(2.0, GeoPoint(0.0, 0.0))))
        assertEquals(listOf("a_circles", "b_circles"), vp.ids())
        // Moving "b" to index 0 puts its style layer first.
        vp.layers.arrange("b", 0)
        assertEquals(listOf("b_circles", "a_circles"), vp.ids())
        vp.layers.move("b", LayerSlot.BOTTOM, 0)
        assertEquals(LayerSlot.BOTTOM, vp.layers["b"]!!.slot)
        // The slot is written to the style layer as the "slot" property.
        assertEquals("bottom", vp.engine.style!!.getStyleLayerProperty("b_circles", "slot").value.contents)
        val a = vp.layers.remove("a")!!
        assertEquals(listOf("b_circles"), vp.ids())
        // remove returns the layer, removes its style layers and disposes it.
        assertTrue(a.isDisposed)
    }

    @Test
    fun layerVisibilityFollowsOpacityZoomWithFadesAndTime() {
        val vp = create()
        // The layer is shown for zoom 3–20, fades in over 5–8 and fades out over 10–15.
        val faded = TestLayer("faded", DoubleRange(3.0, 20.0), DoubleRange(5.0, 8.0), DoubleRange(10.0, 15.0))
        vp.layers.add("faded", faded)
        faded.show(CircleMarker(4.0, GeoPoint(0.0, 0.0)))
        // The camera is set one level lower because the engine zoom runs one below the viewport
        // zoom. Results: zoom 3 is hidden (before the fade-in), 7 is visible, 16 is hidden (past
        // the fade-out) and 12 is visible.
        val visible = listOf(3.0, 7.0, 16.0, 12.0).map { vp.engine.setCamera(CameraOptions(zoom = it - 1)); faded.isVisible }
        assertEquals(listOf(false, true, false, true), visible)
        // After the first three entries of the opacity expression come pairs of zoom stop and
        // output, and each output's second element is its opacity.
        val stops = (vp.engine.style!!.getStyleLayerProperty("faded_circles", "circle-opacity").value.contents as List<*>)
            .drop(3).chunked(2).associate { (zoom, output) -> (zoom as Value).contents to ((output as Value).contents as List<*>)[1] }
        // The fade stops 5, 8, 10 and 15 appear at engine zooms 4, 7, 9 and 14 with opacities 0,
        // 1, 1 and 0.
        assertEquals(listOf(Value(0.0), Value(1.0), Value(1.0), Value(0.0)), listOf(4.0, 7.0, 9.0, 14.0).map { stops[it] })
        fails { faded.opacity = 1.5 }
        faded.opacity = 0.0
        assertFalse(faded.isVisible)
        val now = Clock.System.now()
        // A time range that lies entirely in the future hides the layer until the range is moved
        // to cover the present.
        val later = TestLayer("later", Layer.DEFAULT_ZOOM_RANGE, time = ComparableRange(now + 1.hours, now + 2.hours))
        vp.layers.add("later", later)
        assertFalse(later.isVisible)
        later.timeRange = ComparableRange(now - 1.hours, now + 1.hours)
        assertTrue(later.isVisible)
        fails { later.timeRange = ComparableRange(now, now - 1.hours) }
    }

    @Test
    fun layerLoadingAndFailureState() {
        val layer = TestLayer("data", Layer.DEFAULT_ZOOM_RANGE)
        create().layers.add("data", layer)
        var events = ""
        layer.loading.subscribe { events += "L" }
        layer.loaded.subscribe { events += "D" }
        layer.load(true)
        layer.load(false)
        layer.fail("tile-1")
        layer.fail("tile-1")
        // Failing twice with the same token gives retryCount 1.
        events += layer.failure!!.retryCount
        layer.fail("tile-2")
        // A new token starts over with retryCount 0.
        events += layer.failure!!.run { "$requestToken$retryCount" }
        layer.fail(null)
        // "L" is for loading, "D" is for loaded, then the counts follow.
        assertEquals("LD1tile-20", events)
        assertNull(layer.failure)
    }

    @Test
    fun drawsOverlaysThroughDataDrivenLayers() {
        val vp = create()
        val circle = CircleMarker(10.0, GeoPoint(10.0, 20.0), id = "circle")
        val layer = overlays("ov", circle, MultiCircleMarker(5.0, MultiGeoPoint(listOf(GeoPoint(1.0, 2.0), GeoPoint(3.0, 4.0))), id = "multi"),
            TextMarker("Hi", GeoPoint(0.0, 0.0), id = "text"),
            ImageMarker(GeoPoint(5.0, 5.0), OverlayOptions().withStyle(ImageStyle(ImageStyleOptions().withSource("pin")))),
            object : AbstractOverlay(GeoPolygon(listOf(GeoLine(listOf(GeoPoint(0.0, 0.0), GeoPoint(1.0, 0.0), GeoPoint(0.0, 1.0), GeoPoint(0.0, 0.0))))),
                ShapeStyle.DEFAULT, 0.0, "shape") {})
        vp.layers.add("ov", layer)
        // Style layers are added in the order polygons, polygon stroke, circles, images and text.
        assertEquals(listOf("ov_polygons", "ov_polygons_stroke", "ov_circles", "ov_images", "ov_text"), vp.ids())
        val features = vp.features("ov")
        // The multi-circle is drawn as one feature with id "multi" and radius 5.
        assertEquals(listOf(10.0, 5.0), listOf("circle", "multi").map { features.getValue(it).getNumberProperty("radius").toDouble() })
        // The image marker has no id, so its feature is found by its "image" property.
        assertEquals(listOf("Hi", "polygon", "pin"), listOf(features.getValue("text").getStringProperty("text"),
            features.getValue("shape").getStringProperty("type"), features.values.last { it.hasProperty("image") }.getStringProperty("image")))
        circle.style = ShapeStyle(FillStyle(RED, 1.0, null), null)
        circle.zoomRange = 4..9
        val drawn = vp.features("ov").getValue("circle")
        // A new style and zoom range redraw the feature. The fill becomes an rgba string, and zoom
        // range 4..9 is stored as minZoom 3 and maxZoom 9.
        assertEquals(listOf<Any>("rgba(255, 0, 0, 1.0)", 3, 9), listOf(drawn.getStringProperty("fillColor"),
            drawn.getNumberProperty("minZoom").toInt(), drawn.getNumberProperty("maxZoom").toInt()))
        layer.opacity = 0.0
        // At opacity 0 the layer's source holds no features.
        assertTrue(vp.features("ov").isEmpty())
    }

    @Test
    fun overlayPropertyChecks() {
        fails { CircleMarker(-1.0, GeoPoint(0.0, 0.0)) }
        fails { MultiCircleMarker(-0.5, MultiGeoPoint(listOf(GeoPoint(0.0, 0.0)))) }
        // A radius of exactly 0 is accepted.
        val marker = CircleMarker(0.0, GeoPoint(0.0, 0.0))
        fails { marker.zoomRange = 5..3 }
        // Zoom ranges that are reversed or start below 0 are rejected.
        fails { marker.zoomRange = -1..4 }
    }
}
