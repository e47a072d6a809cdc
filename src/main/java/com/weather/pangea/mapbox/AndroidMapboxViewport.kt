/*
 * Creates a Mapbox-backed viewport for a Pangea MapView and holds the helpers it needs.
 * createMapboxViewport builds a Mapbox map view with the initial camera, bounds and ornaments,
 * records the view's own ornament defaults, then loads the basemap through changeStyle. Whether
 * that load succeeds or fails, it builds an AndroidMapboxViewport and passes it first to the
 * MapView and then to the caller. changeStyle serves both this first load and later loadStyle
 * calls: it adds the projection, terrain and sky, and after loading removes terrain or sky that
 * was explicitly set to null. The viewport recomputes its region through calculateRegion on every
 * camera change, and its subscriptions end in dispose.
 */
package com.weather.pangea.mapbox

import android.content.Context
import android.system.Os
import android.view.View

import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapView as MapboxMapView
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.StylePropertyValueKind
import com.mapbox.maps.TileCoverOptions
import com.mapbox.maps.toCameraOptions
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.extension.style.atmosphere.generated.AtmosphereDslReceiver
import com.mapbox.maps.extension.style.atmosphere.generated.atmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.removeAtmosphere
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName
import com.mapbox.maps.extension.style.projection.generated.projection
import com.mapbox.maps.extension.style.sources.generated.rasterDemSource
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.extension.style.terrain.generated.removeTerrain
import com.mapbox.maps.extension.style.types.StyleTransition
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.mapbox.maps.plugin.DistanceUnits
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Definable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DisposableReference
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Point
import com.weather.pangea.core.Severity
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.internal.getAndroidMapboxFactory
import com.weather.pangea.mapbox.internal.MapboxTransition
import com.weather.pangea.mapbox.internal.AndroidScaleBarPlugin
import com.weather.pangea.mapbox.internal.gravityToAnchor
import com.weather.pangea.mapbox.internal.calculateOffset
import com.weather.pangea.mapbox.internal.toGravity
import com.weather.pangea.mapbox.internal.calculateMarginLeft
import com.weather.pangea.mapbox.internal.calculateMarginRight
import com.weather.pangea.mapbox.internal.calculateMarginTop
import com.weather.pangea.mapbox.internal.calculateMarginBottom
import com.weather.pangea.mapbox.internal.MapboxAttributionPlugin
import com.weather.pangea.mapbox.internal.MapboxCompassPlugin
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import com.weather.pangea.mapbox.internal.MapboxLogoPlugin
import com.weather.pangea.mapbox.internal.MapboxScaleBarPlugin
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.visual.colorOfInt
import com.weather.pangea.visual.WHITE
import com.weather.pangea.visual.BLACK

/**
 * Converts Pangea animation options to Mapbox ones: the duration becomes whole milliseconds, and
 * StandardEasing is set only when easing is requested; otherwise no interpolator is set on the
 * builder.
 */
internal fun toMapbox(options: AnimationOptions): MapAnimationOptions =
    MapAnimationOptions.Builder().apply {
        duration(options.duration.inWholeMilliseconds)
        if (options.easing) interpolator(StandardEasing)
    }.build()

@MapboxExperimental
public fun MapboxMap.coveringTiles(
    tileSize: Int,
    minZoom: Int,
    maxZoom: Int,
    roundZoom: Boolean,
): List<CanonicalTileID> {
    // The tile size is narrowed to Short and the zooms to Byte, and each narrowing keeps only the
    // low bits, so callers must pass values inside those ranges.
    val tileCoverOptions = TileCoverOptions.Builder()
        .tileSize(tileSize.toShort())
        .minZoom(minZoom.toByte())
        .maxZoom(maxZoom.toByte())
        .roundZoom(roundZoom)
        .build()
    return tileCover(tileCoverOptions, null)
}

public fun createMapboxViewport(
    mapView: MapView,
    accessToken: String,
    mapOptions: MapViewportOptions,
    mapboxOptions: MapboxViewportOptions,
    callback: (AndroidMapboxViewport) -> Unit,
) {
    // These settings are given the options before normalize runs, so they see the values exactly
    // as the caller passed them.
    MapboxViewportCommon.setupMapboxSettings(mapOptions)
    // Set before the map view is created so SQLite writes its temporary files into this
    // app-private directory. The final true overwrites any value already in the environment.
    Os.setenv("SQLITE_TMPDIR", mapView.context.getDir("pangea_tile_cache", Context.MODE_PRIVATE).absolutePath,true)

    // Apply normalization before using any options
    mapOptions.normalize()

    // Read after normalize, so the basemap URI comes from the normalized options.
    val basemap = mapOptions.getBasemapUri()
    // The initial camera is built from the options, with the Pangea zoom converted to Mapbox zoom.
    // The plugin with the id MAPBOX_LIFECYCLE_PLUGIN_ID is removed from the default list, so the
    // view is created without it.
    val mapInitOptions = MapInitOptions(
        context = mapView.context,
        cameraOptions = CameraOptions.Builder()
            .center(mapOptions.geoCenter.toPoint())
            .zoom(mapOptions.zoomLevel.convertToMapboxZoom())
            .bearing(mapOptions.bearing)
            .pitch(mapOptions.pitch)
            .build(),
        plugins = MapInitOptions.defaultPluginList.filterNot { it.id == "MAPBOX_LIFECYCLE_PLUGIN_ID" },
        textureView = mapboxOptions.useTextureView,
    ).apply {
        // Rebuilds the map options from their own builder, so only crossSourceCollisions changes
        // and every other default set by MapInitOptions stays.
        this.mapOptions = this.mapOptions.toBuilder().crossSourceCollisions(mapboxOptions.crossSourceCollisions).build()
    }

    // The Mapbox view is attached to the Pangea MapView as its engine view before any style is
    // loaded.
    val mapboxMapView = getAndroidMapboxFactory().createMapView(accessToken, mapView.context, mapInitOptions)
    mapView.engineView = MapboxEngineView(mapboxMapView)

    val map = mapboxMapView.getMapboxMap()
    // HEIGHT_ONLY limits the camera only vertically, to the height of the world, so panning east
    // or west is not clamped.
    map.setConstrainMode(ConstrainMode.HEIGHT_ONLY)

    // The zoom limits go through the same Mapbox conversion as the camera zoom, while the pitch
    // limits pass through unchanged.
    map.setBounds(
        CameraBoundsOptions.Builder()
            .minZoom(mapOptions.zoomRange.start.convertToMapboxZoom())
            .maxZoom(mapOptions.zoomRange.endInclusive.convertToMapboxZoom())
            .minPitch(mapOptions.pitchRange.start)
            .maxPitch(mapOptions.pitchRange.endInclusive)
            .bounds(mapOptions.maximumBounds?.toCoordinateBounds())
            .build(),
    )

    // Read before setOrnaments runs, so the defaults record the Mapbox view's own ornament
    // placement and not the caller's overrides.
    val defaults = mapboxMapView.getOrnamentsDefault()

    mapboxMapView.setOrnaments(
        attributionOptions = mapboxOptions.attribution,
        logoOptions = mapboxOptions.logo,
        compassOptions = mapboxOptions.compass,
        scaleBarOptions = mapboxOptions.scaleBar,
    )

    // Creates the viewport once the style finished loading, whether or not it succeeded
    fun finishLoad() {
        // The viewport's init reads map.style, so it must be built only after changeStyle has
        // reported back.
        val viewport = AndroidMapboxViewport(
            map = map,
            mapboxMapView = mapboxMapView,
            mapView = mapView,
            mapboxViewportOptions = mapboxOptions,
            mapViewportOptions = mapOptions,
            mapboxOrnamentDefaults = defaults,
        ).apply {
            // The symbol scale is applied at once, before anyone else receives the viewport.
            updateSymbolScale(mapboxOptions.symbolScale)
        }

        // The MapView is told about the viewport before the caller's callback runs.
        mapView.onViewportReady(viewport)
        callback(viewport)
    }

    // On a style error a warning is logged, and the viewport is still created, just without a
    // loaded style.
    map.changeStyle(basemap, mapOptions.projection, mapboxOptions.terrain, mapboxOptions.sky,
        onError = {
            val severity = Severity.Warn
            if (PangeaLogConfig.minSeverity <= severity) {
                val message = "Failed to load initial basemap, $basemap, due to: $it"
                val tag = "${PangeaLogConfig.tag}: MapboxViewport"
                for (writer in PangeaLogConfig.logWriterList) {
                    writer.log(severity, message, tag, null)
                }
            }
            finishLoad()
        },
        onLoaded = {
            finishLoad()
        },
    )
}

/**
 * For each of the four ornaments, turns the view's gravity into an anchor and folds its four
 * margins into one offset relative to that anchor. scaleBarMetric is true only when the scale bar
 * uses METRIC units.
 */
private fun MapboxMapView.getOrnamentsDefault(): MapboxOrnamentDefaults {
    return MapboxOrnamentDefaults(
        attributionAnchor = gravityToAnchor(attribution.position),
        attributionOffset = with(attribution) {
            calculateOffset(
                anchor = gravityToAnchor(position),
                marginLeft = marginLeft,
                marginTop = marginTop,
                marginRight = marginRight,
                marginBottom = marginBottom,
            )
        },
        logoAnchor = gravityToAnchor(logo.position),
        logoOffset = with(logo) {
            calculateOffset(
                anchor = gravityToAnchor(position),
                marginLeft = marginLeft,
                marginTop = marginTop,
                marginRight = marginRight,
                marginBottom = marginBottom,
            )
        },
        compassAnchor = gravityToAnchor(compass.position),
        compassOffset = with(compass) {
            calculateOffset(
                anchor = gravityToAnchor(position),
                marginLeft = marginLeft,
                marginTop = marginTop,
                marginRight = marginRight,
                marginBottom = marginBottom,
            )
        },
        scaleBarAnchor = gravityToAnchor(scalebar.position),
        scaleBarOffset = with(scalebar) {
            calculateOffset(
                anchor = gravityToAnchor(position),
                marginLeft = marginLeft,
                marginTop = marginTop,
                marginRight = marginRight,
                marginBottom = marginBottom,
            )
        },
        scaleBarMetric = scalebar.distanceUnits == DistanceUnits.METRIC,
    )
}

/**
 * For each ornament, enabled is always set, while anchor and offset change only when given. An
 * offset becomes four margins measured from the given anchor, or from the ornament's current
 * position when no anchor is given.
 */
private fun MapboxMapView.setOrnaments(
    attributionOptions: MapboxAttributionOptions,
    logoOptions: MapboxLogoOptions,
    compassOptions: MapboxCompassOptions,
    scaleBarOptions: MapboxScaleBarOptions,
) {
    attribution.updateSettings {
        enabled = attributionOptions.isEnabled
        attributionOptions.anchor?.also {
            position = it.toGravity()
        }
        attributionOptions.offset?.also { offset ->
            val anchor = attributionOptions.anchor ?: gravityToAnchor(position)
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
    }
    logo.updateSettings {
        enabled = logoOptions.isEnabled
        logoOptions.anchor?.also {
            position = it.toGravity()
        }
        logoOptions.offset?.also { offset ->
            val anchor = logoOptions.anchor ?: gravityToAnchor(position)
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
    }
    compass.updateSettings {
        enabled = compassOptions.isEnabled
        compassOptions.anchor?.also {
            position = it.toGravity()
        }
        compassOptions.offset?.also { offset ->
            val anchor = compassOptions.anchor ?: gravityToAnchor(position)
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
        // Unlike anchor and offset, this is written every time, taken from hideWhenNotRotated.
        fadeWhenFacingNorth = compassOptions.hideWhenNotRotated
    }
    scalebar.updateSettings {
        enabled = scaleBarOptions.isEnabled
        scaleBarOptions.anchor?.also {
            position = it.toGravity()
        }
        scaleBarOptions.offset?.also { offset ->
            val anchor = scaleBarOptions.anchor ?: gravityToAnchor(position)
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
        // Distance units change only when usingMetricUnits is non-null; a null keeps the view's
        // current units.
        scaleBarOptions.usingMetricUnits?.also {
            distanceUnits = AndroidScaleBarPlugin.getDistanceUnits(it)
        }
    }
}

/**
 * Loads styleUrl with the projection, terrain and sky added. Exactly one of onError or onLoaded is
 * expected per call, because the error subscription ends on the first style error or on load.
 */
internal fun MapboxMap.changeStyle(
    styleUrl: String,
    mapProjection: MapProjection,
    terrainSetting: Definable<MapboxTerrain?>,
    skySetting: Definable<MapboxSky?>,
    onError: (String) -> Unit,
    onLoaded: (Style) -> Unit,
) {
    val projectionName = when (mapProjection) {
        MapProjection.MERCATOR -> ProjectionName.MERCATOR
        MapProjection.GLOBE -> ProjectionName.GLOBE
    }
    // Holds the subscription in a reference, so the listener can dispose of itself from inside its
    // own callback.
    val errorHandler = DisposableReference()

    // The subscription removes itself on the first style error, and the style callback also removes
    // it, so onError runs at most once and never after a successful load. A sprite, source, tile or
    // glyph error does not stop the style from loading, so it is not reported here.
    errorHandler.reference = subscribeMapLoadingError { e: MapLoadingError ->
        if (e.type == MapLoadingErrorType.STYLE) {
            errorHandler.dispose()
            onError(e.message)
        }
    }.toDisposable()

    // The zero-duration transition, with placement transitions turned off, makes the new style
    // take effect without animation.
    loadStyle(style(styleUrl) {
        +projection(projectionName)
        +transition { duration(0); enablePlacementTransitions(false) }
        // Terrain is added only when the setting is defined and non-null. A defined null is
        // handled after loading by removal, and an undefined setting leaves whatever terrain the
        // style URL brings.
        if (terrainSetting.defined) {
            terrainSetting.get()?.also { terrainSettings ->
                +rasterDemSource("terrain_raster_dem_source") {
                    url(terrainSettings.source)
                    tileSize(terrainSettings.tileSize)
                    // The zoom range's first and last values become the source's minzoom and
                    // maxzoom, as Long.
                    minzoom(terrainSettings.zoomRange.first.toLong())
                    maxzoom(terrainSettings.zoomRange.last.toLong())
                }
                +terrain("terrain_raster_dem_source") {
                    exaggeration(terrainSettings.exaggeration)
                }
            }
        }
        if (skySetting.defined) {
            skySetting.get()?.also {
                +atmosphere {
                    setAtmosphere(it)
                }
            }
        }
    }) { style ->
        if (terrainSetting.defined && terrainSetting.get() == null) {
            val terrainSource = style.getStyleTerrainProperty("source")
            if (terrainSource.kind != StylePropertyValueKind.UNDEFINED) {
                style.removeStyleSource(terrainSource.value.unwrapToTyped<String>())
            }
            style.removeTerrain()
        }
        // A defined null sky removes the style's atmosphere, just as null terrain is removed
        // above.
        if (skySetting.defined && skySetting.get() == null) {
            style.removeAtmosphere()
        }
        // Disposing here stops later style errors from this load from calling onError after
        // success has been reported.
        errorHandler.dispose()
        onLoaded(style)
    }
}

/**
 * Each atmosphere property gets the same transition built by MapboxTransition(0, 0). Any sky value
 * that is not set falls back to the default passed to toZoomExpression.
 */
private fun AtmosphereDslReceiver.setAtmosphere(sky: MapboxSky) {
    val atmosphereTransition: StyleTransition = MapboxTransition(0, 0)
    color(sky.horizonColor.toZoomExpression(WHITE))
    colorTransition(atmosphereTransition)
    highColor(sky.skyColor.toZoomExpression(colorOfInt(0xFF245CDF.toInt())))
    highColorTransition(atmosphereTransition)
    horizonBlend(sky.horizonBlend.toZoomExpression(0.5))
    horizonBlendTransition(atmosphereTransition)
    // Both ends of the horizon range are scaled by 20, so a range of 1..5 becomes [20, 100].
    range(listOf(sky.horizonRange.first * 20, sky.horizonRange.last * 20))
    rangeTransition(atmosphereTransition)
    spaceColor(sky.spaceColor.toZoomExpression(BLACK))
    spaceColorTransition(atmosphereTransition)
    starIntensity(sky.starIntensity.toZoomExpression(.15))
    starIntensityTransition(atmosphereTransition)
}

/**
 * Builds the region from the current camera. The bounds come from the unwrapped variant, so they
 * are not folded back into the standard longitude range, and the zoom is converted back to Pangea
 * zoom.
 */
internal fun MapboxMap.calculateRegion(): MapRegion =
    MapRegion(
        geoBounds = coordinateBoundsZoomForCameraUnwrapped(cameraState.toCameraOptions()).bounds
            .toGeoBounds(),
        zoom = cameraState.zoom.convertToPangeaZoom(),
        bearing = cameraState.bearing,
        pitch = cameraState.pitch,
        geoCenter = cameraState.center.toGeoPoint(),
    )

/**
 * Gives the screen density scale factor from the view's display metrics; the viewport passes it to
 * its base class as a Double.
 */
internal fun View.getDensity(): Float =
    context.resources.displayMetrics.density

/**
 * The viewport of a Mapbox map view: it follows the camera of [map] and draws into its style.
 */
public class AndroidMapboxViewport internal constructor(
    private val map: MapboxMap,
    private val mapboxMapView: MapboxMapView,
    mapView: MapView,
    mapboxViewportOptions: MapboxViewportOptions,
    mapViewportOptions: MapViewportOptions,
    mapboxOrnamentDefaults: MapboxOrnamentDefaults,
) : MapboxViewport(
    map,
    mapboxViewportOptions,
    mapViewportOptions,
    map.calculateRegion(),
    mapboxOrnamentDefaults,
    mapView.getDensity().toDouble(),
) {
    /**
     * Each Mapbox ornament plugin is wrapped in its Pangea type; location is exposed as the view's
     * own plugin.
     */
    override val location: MapboxLocationPlugin = mapboxMapView.location
    override val logo: MapboxLogo = MapboxLogo(MapboxLogoPlugin(mapboxMapView.logo))
    override val attribution: MapboxAttribution = MapboxAttribution(MapboxAttributionPlugin(mapboxMapView.attribution))
    override val compass: MapboxCompass = MapboxCompass(MapboxCompassPlugin(mapboxMapView.compass))
    override val scaleBar: MapboxScaleBar = MapboxScaleBar(MapboxScaleBarPlugin(mapboxMapView.scalebar))

    /**
     * Every camera change recomputes and pushes the region, and map idle ends the current move.
     * Both subscriptions live here, so dispose can cancel them together.
     */
    private val cameraDisposables = CompositeDisposable().apply {
        this += map.subscribeCameraChanged { updateRegion(map.calculateRegion()) }.toDisposable()
        this += map.subscribeMapIdle { endMove() }.toDisposable()
    }

    init {
        // The style loaded before the viewport was created, or none when it failed to load.
        style = map.style
    }

    /**
     * Maps a screen pixel to a geographic point through the map's current camera.
     */
    override fun convertToGeo(point: Point): GeoPoint =
        map.coordinateForPixel(ScreenCoordinate(point.x, point.y)).toGeoPoint()

    /**
     * Reuses changeStyle with the viewport's current projection. On failure style keeps its
     * previous value, and on success it is replaced before callback runs, so callback runs in both
     * cases.
     */
    override fun loadStyle(uri: String, options: MapboxBasemapOptions, callback: () -> Unit) {
        map.changeStyle(uri, projection, options.terrain, options.sky,
            onError = {
                val severity = Severity.Warn
                if (PangeaLogConfig.minSeverity <= severity) {
                    val tag = "${PangeaLogConfig.tag}: MapboxViewport"
                    for (writer in PangeaLogConfig.logWriterList) {
                        writer.log(severity, "Failed to load basemap, $uri, due to: $it", tag, null)
                    }
                }
                callback()
            },
            onLoaded = {
                style = it
                callback()
            },
        )
    }

    /**
     * Hands [callback] those of [ids] that are ids of features drawn in the screen box.
     */
    override fun queryVisibleFeatures(
        left: Double,
        bottom: Double,
        right: Double,
        top: Double,
        ids: Sequence<Any>,
        callback: (List<Any>) -> Unit
    ): Disposable {
        // Ids are compared as strings against each feature's "id" string property; for example, an
        // id of 42 matches a property of "42".
        val wanted = ids.map { it.toString() }.toSet()
        // The box runs from (left, top) to (right, bottom), and distinct drops repeats when
        // several rendered features share an id. The returned Disposable wraps the query.
        return map.queryRenderedFeatures(ScreenBox(ScreenCoordinate(left, top), ScreenCoordinate(right, bottom))) { features ->
            callback(features.mapNotNull { it.getStringProperty("id") }.filter { it in wanted }.distinct())
        }.toDisposable()
    }

    override fun triggerRepaint() = map.triggerRepaint()

    /**
     * Passes the scale straight to the map's symbol scale setting.
     */
    override fun updateSymbolScale(symbolScale: Double) = map.setSymbolScale(symbolScale)

    override fun dispose() {
        // The camera subscriptions are cancelled before the base class is disposed, so no region
        // update or move end reaches a disposed viewport.
        cameraDisposables.dispose()
        super.dispose()
    }
}
