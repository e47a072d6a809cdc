// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps

import com.mapbox.common.Cancelable
import com.mapbox.common.MapboxOptions
import com.mapbox.geojson.CoordinateContainer
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeometryCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.StyleExtension
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sinh

private const val TILE_SIZE = 512.0
/**
 * The viewport is fixed at 512 by 768 pixels for every projection, tile cover and constraint,
 * whatever size the view is laid out at; the real map uses the view's actual size.
 */
private const val VIEW_WIDTH = 512.0
private const val VIEW_HEIGHT = 768.0
private const val MAX_LATITUDE = 85.051128779806

private fun mercatorX(longitude: Double) = (longitude + 180) / 360
private fun mercatorY(latitude: Double): Double {
    val s = sin(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180)
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
}
private fun longitudeOf(x: Double) = x * 360 - 180
private fun latitudeOf(y: Double) = atan(sinh(PI * (1 - 2 * y))) * 180 / PI

private fun Double.clamp(low: Double, high: Double) = max(low, min(high, this))

internal fun <T> MutableList<T>.subscribe(listener: T): Cancelable {
    add(listener)
    return Cancelable { remove(listener) }
}

class MapboxMap internal constructor(private val mapOptions: MapOptions, camera: CameraOptions?) {
    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set
    private var bounds = CameraBoundsOptions()
    private var constrainMode = ConstrainMode.HEIGHT_ONLY
    var style: Style? = null
        private set
    internal val styleLoadedListeners = mutableListOf<(Style) -> Unit>()
    private val cameraListeners = mutableListOf<(CameraState) -> Unit>()
    private val errorListeners = mutableListOf<(MapLoadingError) -> Unit>()
    private val idleListeners = mutableListOf<() -> Unit>()
    private var symbolScale = 1.0

    init {
        camera?.let(::setCamera)
    }

    fun getMapOptions() = mapOptions

    fun setCamera(options: CameraOptions) {
        // Camera listeners, tile requests and idle listeners all run synchronously inside this
        // call, while the real map reports idle only after rendering has settled.
        cameraState = constrain(merge(options))
        cameraListeners.toList().forEach { it(cameraState) }
        style?.requestRasterTiles()
        idleListeners.toList().forEach { it() }
    }

    fun subscribeMapIdle(listener: () -> Unit): Cancelable = idleListeners.subscribe(listener)

    fun triggerRepaint() {
        style?.requestRasterTiles()
    }

    fun setSymbolScale(scale: Double) {
        symbolScale = scale
    }

    fun getSymbolScale() = symbolScale

    /**
     * Projection here ignores pitch and uses the fixed viewport, unlike the real map, which
     * projects through the full tilted camera.
     */
    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val world = TILE_SIZE * 2.0.pow(cameraState.zoom)
        val (dx, dy) = rotate(pixel.x - VIEW_WIDTH / 2, pixel.y - VIEW_HEIGHT / 2, cameraState.bearing)
        return Point.fromLngLat(
            longitudeOf(mercatorX(cameraState.center.longitude()) + dx / world),
            latitudeOf((mercatorY(cameraState.center.latitude()) + dy / world).clamp(0.0, 1.0)),
        )
    }

    fun pixelForCoordinate(point: Point): ScreenCoordinate {
        val world = TILE_SIZE * 2.0.pow(cameraState.zoom)
        val (dx, dy) = rotate(
            (mercatorX(point.longitude()) - mercatorX(cameraState.center.longitude())) * world,
            (mercatorY(point.latitude()) - mercatorY(cameraState.center.latitude())) * world,
            -cameraState.bearing,
        )
        return ScreenCoordinate(dx + VIEW_WIDTH / 2, dy + VIEW_HEIGHT / 2)
    }

    /**
     * Features come straight from the data of GeoJSON sources that layers use, and are kept when
     * their coordinate bounding box meets the box; layer filters, visibility and drawn shape are
     * not considered, and the callback runs before this returns.
     */
    fun queryRenderedFeatures(box: ScreenBox, callback: (List<Feature>) -> Unit): Cancelable {
        val style = style
        val sources = style?.styleLayers.orEmpty().mapNotNull { style?.getStyleLayerProperty(it.id, "source")?.value?.contents as? String }
        val features = sources.distinct().flatMap { id ->
            val data = style?.getStyleSourceProperty(id, "data")?.value?.contents as? String
            if (style?.getStyleSourceProperty(id, "type")?.value?.contents != "geojson" || data == null) emptyList()
            else FeatureCollection.fromJson(data).features().orEmpty()
        }
        callback(features.filter { feature ->
            val pixels = pointsOf(feature.geometry()).map(::pixelForCoordinate)
            pixels.isNotEmpty() && pixels.minOf { it.x } <= box.max.x && pixels.maxOf { it.x } >= box.min.x &&
                pixels.minOf { it.y } <= box.max.y && pixels.maxOf { it.y } >= box.min.y
        })
        return Cancelable {}
    }

    private fun pointsOf(geometry: Any?): List<Point> = when (geometry) {
        is Point -> listOf(geometry)
        is GeometryCollection -> geometry.geometries().flatMap(::pointsOf)
        is CoordinateContainer<*> -> pointsOf(geometry.coordinates())
        is List<*> -> geometry.flatMap(::pointsOf)
        else -> emptyList()
    }

    private fun rotate(x: Double, y: Double, degrees: Double): Pair<Double, Double> {
        val c = cos(degrees * PI / 180)
        val s = sin(degrees * PI / 180)
        return Pair(x * c - y * s, x * s + y * c)
    }

    fun subscribeCameraChanged(listener: (CameraState) -> Unit): Cancelable = cameraListeners.subscribe(listener)

    fun setBounds(options: CameraBoundsOptions) {
        bounds = options
        setCamera(CameraOptions())
    }

    fun getBounds() = bounds

    fun setConstrainMode(mode: ConstrainMode) {
        constrainMode = mode
        setCamera(CameraOptions())
    }

    fun getConstrainMode() = constrainMode

    fun subscribeMapLoadingError(listener: (MapLoadingError) -> Unit): Cancelable = errorListeners.subscribe(listener)

    /**
     * The style URI is only checked for form and, for mapbox URIs, for a token; nothing is
     * downloaded and errors are reported synchronously, unlike the real map.
     */
    fun loadStyle(styleExtension: StyleExtension, onStyleLoaded: (Style) -> Unit) {
        val uri = styleExtension.styleUri
        val fault = when {
            !Regex("^[A-Za-z][A-Za-z0-9+.-]*://.+").matches(uri) -> "not a style URI"
            uri.startsWith("mapbox://") && MapboxOptions.accessToken.isNullOrBlank() -> "no access token"
            else -> null
        }
        if (fault != null) {
            val error = MapLoadingError(MapLoadingErrorType.STYLE, "Failed to load style '$uri': $fault")
            errorListeners.toList().forEach { it(error) }
            return
        }
        val loaded = Style(styleExtension.styleUri, this)
        styleExtension.contributions.forEach { it.bindTo(loaded) }
        style = loaded
        styleLoadedListeners.toList().forEach { it(loaded) }
        onStyleLoaded(loaded)
    }

    fun coordinateBoundsZoomForCameraUnwrapped(camera: CameraOptions): CoordinateBoundsZoom {
        val state = merge(camera)
        val box = visibleBox(state)
        return CoordinateBoundsZoom(
            CoordinateBounds(
                Point.fromLngLat(longitudeOf(box[0]), latitudeOf(box[3])),
                Point.fromLngLat(longitudeOf(box[2]), latitudeOf(box[1])),
            ),
            state.zoom,
        )
    }

    fun tileCover(options: TileCoverOptions, camera: CameraOptions?): List<CanonicalTileID> {
        val state = merge(camera ?: CameraOptions())
        val scaledZoom = state.zoom + log2(TILE_SIZE / (options.tileSize ?: 512).toDouble())
        val coverZoom = (if (options.roundZoom == true) round(scaledZoom) else floor(scaledZoom)).toInt()
        if (coverZoom < (options.minZoom?.toInt() ?: 0)) return emptyList()
        val z = min(coverZoom, options.maxZoom?.toInt() ?: 22)
        val n = 1 shl z
        val box = visibleBox(state)
        val ys = floor(box[1] * n).toInt().coerceIn(0, n - 1)..(ceil(box[3] * n).toInt() - 1).coerceIn(0, n - 1)
        val xs = floor(box[0] * n).toInt()..ceil(box[2] * n).toInt() - 1
        return xs.flatMap { x -> ys.map { y -> CanonicalTileID(z.toByte(), Math.floorMod(x, n), y) } }.distinct()
    }

    private fun visibleBox(state: CameraState): DoubleArray {
        val world = TILE_SIZE * 2.0.pow(state.zoom)
        val c = abs(cos(state.bearing * PI / 180))
        val s = abs(sin(state.bearing * PI / 180))
        val halfWidth = (VIEW_WIDTH / 2 * c + VIEW_HEIGHT / 2 * s) / world
        val halfHeight = (VIEW_WIDTH / 2 * s + VIEW_HEIGHT / 2 * c) / world
        val x = mercatorX(state.center.longitude())
        val y = mercatorY(state.center.latitude())
        return doubleArrayOf(x - halfWidth, max(0.0, y - halfHeight), x + halfWidth, min(1.0, y + halfHeight))
    }

    private fun merge(o: CameraOptions) = CameraState(
        o.center ?: cameraState.center, o.zoom ?: cameraState.zoom, o.bearing ?: cameraState.bearing, o.pitch ?: cameraState.pitch,
    )

    private fun constrain(state: CameraState): CameraState {
        var zoom = state.zoom.clamp(bounds.minZoom ?: 0.0, bounds.maxZoom ?: 22.0)
        if (constrainMode != ConstrainMode.NONE) zoom = max(zoom, log2(VIEW_HEIGHT / TILE_SIZE))
        if (constrainMode == ConstrainMode.WIDTH_AND_HEIGHT) zoom = max(zoom, log2(VIEW_WIDTH / TILE_SIZE))
        val world = TILE_SIZE * 2.0.pow(zoom)
        val x0 = mercatorX(state.center.longitude())
        val y0 = mercatorY(state.center.latitude())
        var x = x0
        var y = y0
        bounds.bounds?.let {
            x = x.clamp(mercatorX(it.southwest.longitude()), mercatorX(it.northeast.longitude()))
            y = y.clamp(mercatorY(it.northeast.latitude()), mercatorY(it.southwest.latitude()))
        }
        if (constrainMode != ConstrainMode.NONE) y = y.clamp(VIEW_HEIGHT / 2 / world, 1 - VIEW_HEIGHT / 2 / world)
        if (constrainMode == ConstrainMode.WIDTH_AND_HEIGHT) x = x.clamp(VIEW_WIDTH / 2 / world, 1 - VIEW_WIDTH / 2 / world)
        val center = if (x == x0 && y == y0) state.center else Point.fromLngLat(longitudeOf(x), latitudeOf(y))
        val pitch = state.pitch.clamp(bounds.minPitch ?: 0.0, bounds.maxPitch ?: 85.0)
        return CameraState(center, zoom, state.bearing, pitch)
    }
}
