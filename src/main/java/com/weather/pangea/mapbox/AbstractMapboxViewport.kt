/*
 * Connects the map viewport to Mapbox styles by keeping bottom, middle and top layer groups under
 * one root group and attaching that root to whichever Style is current. The observer on style
 * drives the flow. Setting it to null detaches the layers. Setting a new style replays the
 * projection, images, layers, terrain, sky and standard-basemap config into it, then calls destroy
 * on the old style. Basemap changes either reload a style through the subclass's loadStyle or
 * reconfigure the current style when the URI stays the same, and terrain and sky changes publish
 * events and are ignored while a basemap change is in progress.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.Style
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.getOrDefault
import com.weather.pangea.core.localeFor
import com.weather.pangea.core.nullableSubscribe
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapViewport
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.geo.MapboxGeoAdapter
import com.weather.pangea.mapbox.geo.MapboxGeoLayer
import com.weather.pangea.mapbox.internal.addImage
import com.weather.pangea.mapbox.internal.addRasterDemSource
import com.weather.pangea.mapbox.internal.destroy
import com.weather.pangea.mapbox.internal.getImportConfigDefaults
import com.weather.pangea.mapbox.internal.getSky
import com.weather.pangea.mapbox.internal.getTerrain
import com.weather.pangea.mapbox.internal.mapboxFactory
import com.weather.pangea.mapbox.internal.removeAtmosphere
import com.weather.pangea.mapbox.internal.removeImageById
import com.weather.pangea.mapbox.internal.removeTerrain
import com.weather.pangea.mapbox.internal.removeTerrainSource
import com.weather.pangea.mapbox.internal.setAtmosphere
import com.weather.pangea.mapbox.internal.setProjection
import com.weather.pangea.mapbox.internal.setTerrain
import com.weather.pangea.mapbox.overlay.MapboxShapeAdapter
import com.weather.pangea.mapbox.overlay.NonThrottleSourceThrottle
import com.weather.pangea.mapbox.overlay.SourceThrottle
import com.weather.pangea.mapbox.raster.MapboxRasterAdapter
import com.weather.pangea.mapbox.raster.RasterAdapterMode
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.visual.BLACK
import com.weather.pangea.visual.WHITE
import com.weather.pangea.visual.colorOfInt
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers

/**
 * Subclasses supply tile covering, feature queries, style loading and repaint; this class owns
 * layer ordering and style-bound state.
 */
public abstract class AbstractMapboxViewport(
    initialRegion: MapRegion,
    mapboxOptions: MapboxViewportOptions,
    mapOptions: MapViewportOptions,
    density: Double
) : MapViewport(initialRegion, mapOptions, density) {
    /**
     * Falls back to Dispatchers.Main when the options give no context; it is handed to every
     * raster adapter created here.
     */
    private val mainCoroutineContext = mapOptions.coroutineContext ?: Dispatchers.Main

    /**
     * Created on first use, which is the first locale or world-view change delivered to the
     * listeners set up in init.
     */
    private val settingsService by lazy { mapboxFactory.createMapboxSettingsService() }
    private val bottomLayerGroup = LayerGroup()
    private val middleLayerGroup = LayerGroup()
    private val topLayerGroup = LayerGroup()
    /**
     * The slot groups are added in bottom, middle, top order, and this root is the one node added
     * to or cleared from the style.
     */
    internal val allLayersGroup = LayerGroup().apply {
        addChild(bottomLayerGroup)
        addChild(middleLayerGroup)
        addChild(topLayerGroup)
    }
    /**
     * True when the options leave terrain undefined, so the next style adopts its own terrain (or
     * the default for a standard basemap). When false, one style load skips adoption and then
     * resets the flag, so later loads adopt again.
     */
    private var shouldUpdateTerrain = mapboxOptions.terrain.undefined
    private var shouldUpdateSky = mapboxOptions.sky.undefined
    private val crossSourceCollisions = mapboxOptions.crossSourceCollisions
    private var isSkySet = mapboxOptions.sky.defined

    private var zoomRangeField: DoubleRange = mapOptions.zoomRange
    public var fonts: Map<*, *> = mapboxOptions.fonts
        private set
    private val backgroundContext: CoroutineContext = mapboxOptions.backgroundContext

    internal open val rasterAdapterMode: RasterAdapterMode
        get() = RasterAdapterMode.STANDARD

    private val projectionSource = createEventSource<MapProjection>()
    public val projectionChanged: EventSource<MapProjection>
        get() = projectionSource

    public var projection: MapProjection by event(projectionSource, mapOptions.projection)

    private val drapingRequiredSource = createEventSource<Boolean>()
    internal var isDrapingRequired by event(drapingRequiredSource, false)
    private val changedTerrainSource = createEventSource<Maybe<MapboxTerrain>>()

    /**
     * Starts from the options' terrain, or null when undefined; updateTerrain changes it only when
     * the new value differs.
     */
    private var terrain: MapboxTerrain? = mapboxOptions.terrain.getOrDefault(null)
    private val skySource = createEventSource<Maybe<MapboxSky>>()
    private var sky: MapboxSky? = mapboxOptions.sky.getOrDefault(null)
    /**
     * Holds the style's import config defaults for the "basemap" import, read on each
     * standard-basemap style load and reused when the same URI is reconfigured.
     */
    private var standardBasemapConfigDefault = emptyMap<String, String>()

    protected var style: Style? by Delegates.observable<Style?>(null) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            if (newValue == null) {
                // Without a style, draping depends only on projection and terrain; adapters then
                // receive a null style through updateAllLayers.
                isDrapingRequired = determineDrapingNeed()
                allLayersGroup.clearStyle()
                updateAllLayers()
            } else {
                // Replays viewport state into the new style: projection first, then every
                // registered image, then the whole layer tree.
                newValue.setProjection(MapboxViewportCommon.toMapbox(projection))
                images.entries.forEach { (id, image) -> newValue.addImage(id, image) }
                allLayersGroup.addToStyle(newValue, null)
                val isStandardBasemap = basemap is MapboxBasemapStandard
                if (shouldUpdateTerrain) {
                    // The terrain and sky updates here pass no style-editing event for terrain, so
                    // only the field, the draping flag and the change event are updated.
                    updateTerrain(if (isStandardBasemap) DEFAULT_TERRAIN else newValue.getTerrain())
                } else {
                    shouldUpdateTerrain = true
                }
                if (shouldUpdateSky) {
                    updateSky(if (isStandardBasemap) DEFAULT_SKY else newValue.getSky()) {
                        // Pushes the adopted sky into the style's atmosphere; the labelled return
                        // skips this when the adopted sky is null.
                        updateStyleSky(sky ?: return@updateSky)
                    }
                } else {
                    shouldUpdateSky = true
                }
                // Recomputed after terrain may have been adopted above, since terrain affects
                // draping.
                isDrapingRequired = determineDrapingNeed()
                updateAllLayers()
                val currentBasemap = basemap
                if (currentBasemap is MapboxBasemapStandard) {
                    // The defaults are read from the loaded style before configureStandard applies
                    // the basemap's settings on top of them.
                    standardBasemapConfigDefault = newValue.getImportConfigDefaults("basemap")
                    standardBasemapDefault = newValue.readStandardBasemap(
                        source = currentBasemap.source,
                        configDefaults = standardBasemapConfigDefault
                    )
                    newValue.configureStandard(currentBasemap, standardBasemapConfigDefault)
                }
            }
            // The old style is destroyed only after the new one is fully set up, or after clearing
            // when the new value is null.
            if (oldValue != null) {
                oldValue.destroy()
            }
        }
    }
    private var standardBasemapDefault: MapboxBasemapStandard? = null

    private val projectionDisposable: Disposable

    init {
        configureBasemap(mapOptions.basemapOrDefault)
        // Keeps the style's projection and the draping flag in step with later projection changes;
        // the handle is disposed in dispose.
        projectionDisposable = projectionChanged.subscribe { newValue: MapProjection ->
            style?.setProjection(MapboxViewportCommon.toMapbox(newValue))
            isDrapingRequired = determineDrapingNeed()
        }
        initializeImageListeners()
        initializeLocaleListener()
        initializeWorldViewListener()
    }

    private fun initializeImageListeners() {
        images.added.subscribe { events ->
            style?.let { style -> events.forEach { (id, image) -> style.addImage(id, image) } }
        }
        images.removed.subscribe { events ->
            style?.let { style ->
                events.forEach { (id) -> style.removeImageById(id) }
            }
        }
    }

    private fun initializeLocaleListener() {
        localeChanged.nullableSubscribe {
            // A null locale is not passed on; a locale built by localeFor is set instead.
            settingsService.setLocale(it ?: localeFor("", ""))
        }
    }

    private fun initializeWorldViewListener() {
        worldViewChanged.nullableSubscribe {
            // A null world view is ignored, so the previously set world view stays in effect.
            it?.let { settingsService.setWorldView(it) }
        }
    }

    override fun calculateTiles(
        region: MapRegion,
        zoomRange: IntRange,
        tileSize: Size,
        tileScheme: TileScheme,
        factory: (Int, Int, Int, Size) -> Tile
    ): List<Tile> {
        // Both ends of the zoom range are clamped before Mapbox computes covering tiles, which are
        // requested with wrapped coordinates.
        val mbZoomRangeStart = zoomRange.first.coerceToMapboxZoomRange()

        val mbZoomRangeEnd = zoomRange.last.coerceToMapboxZoomRange()

        return coveringTiles(tileSize.width.toInt(), mbZoomRangeStart, mbZoomRangeEnd, true)
            .map {
                val z = it.z.toInt()
                factory(
                    it.x,
                    // TMS numbers rows from the bottom
                    if (tileScheme == TileScheme.TMS) (1 shl z) - it.y - 1 else it.y,
                    z,
                    tileSize
                )
            }
    }

    internal abstract fun coveringTiles(
        tileSize: Int,
        minZoom: Int,
        maxZoom: Int,
        wrapTileCoordinates: Boolean
    ): List<CanonicalTileID>

    /**
     * Applies only the fields that are defined. It goes through changeTerrain and changeSky, so it
     * does nothing while a basemap change is in progress.
     */
    private fun applyOptions(options: MapboxBasemapOptions) {
        if (options.terrain.defined) {
            changeTerrain(options.terrain.get())
        }
        if (options.sky.defined) {
            changeSky(options.sky.get())
        }
    }

    /**
     * Points every Mapbox-backed layer adapter at the current style (possibly null), assigning
     * only when it differs.
     */
    private fun updateAllLayers() {
        for (layer in layers.items.values) {
            if (layer.adapter is MapboxAdapter && (layer.adapter as MapboxAdapter).mapboxStyle != style) {
                (layer.adapter as MapboxAdapter).mapboxStyle = style
            }
        }
    }

    /**
     * Layers that are not shape, raster or Mapbox geo layers keep whatever adapter they already
     * had.
     */
    override fun initializeLayerForMap(layer: Layer) {
        if (layer is ShapeLayer) {
            layer.adapter = MapboxShapeAdapter(this, layer)
        } else if (layer is RasterLayer) {
            layer.adapter = MapboxRasterAdapter(this, layer, mainCoroutineContext, rasterAdapterMode)
        } else if (layer is MapboxGeoLayer) {
            layer.adapter = MapboxGeoAdapter(this, layer)
        }

        super.initializeLayerForMap(layer)
    }

    /**
     * Draping is needed for the globe projection or whenever any terrain is set.
     */
    private fun determineDrapingNeed() = projection == MapProjection.GLOBE || terrain != null

    /**
     * Has three paths. With the same basemap, it applies the options and calls back at once. With
     * a different style URI, it clears the style and loads a new one. With the same URI, it
     * reconfigures the current style without reloading.
     */
    public fun changeBasemap(
        basemap: Any,
        options: MapboxBasemapOptions,
        callback: () -> Unit
    ) {
        val basemapOrDefault = getBasemapOrDefault(basemap)
        val basemapUri = getBasemapUri(basemapOrDefault)
        val currentStyle = this.style
        if (this.basemap == basemapOrDefault) {
            this.applyOptions(options)
            callback()
        } else {
            this.setBasemapChangingState(true)
            // Clearing the style first detaches every layer through the observer. The flags are
            // set so that terrain or sky given in options is not overwritten by what the new style
            // carries.
            if (basemapUri != getBasemapUri(this.basemap)) {
                this.style = null
                this.shouldUpdateTerrain = options.terrain.undefined
                this.shouldUpdateSky = options.sky.undefined
                this.configureBasemap(basemapOrDefault)
                this.loadStyle(basemapUri, options) {
                    // The changing state is cleared only if loading left a style in place.
                    if (this.style != null) {
                        this.setBasemapChangingState(false)
                    }

                    if (options.terrain.defined) {
                        // Applied through updateTerrain and updateSky directly, since
                        // changeTerrain and changeSky would be ignored while the changing state
                        // may still be set.
                        updateTerrain(options.terrain.get())
                    }

                    if (options.sky.defined) {
                        updateSky(options.sky.get()) {
                            this.isSkySet = true
                        }
                    }

                    callback()
                }
            } else {
                // For a standard basemap, the new config is applied over the defaults saved at the
                // last style load, if a style is present.
                if (basemapOrDefault is MapboxBasemapStandard) {
                    this.configureBasemap(basemapOrDefault)
                    if (currentStyle != null) {
                        currentStyle.configureStandard(basemapOrDefault, this.standardBasemapConfigDefault)
                    }
                } else {
                    this.configureBasemap(basemapOrDefault)
                }

                this.setBasemapChangingState(false)
                // The changing state is cleared first so that applyOptions is not ignored.
                this.applyOptions(options)
                callback()
            }
        }
    }

    protected abstract fun loadStyle(
        uri: String,
        options: MapboxBasemapOptions,
        callback: () -> Unit
    )

    /**
     * Uses default basemap options, so the standard change neither sets terrain nor sky.
     */
    final override fun changeBasemap(
        basemap: Any,
        callback: () -> Unit
    ) = changeBasemap(basemap, MapboxBasemapOptions(), callback)

    /**
     * Resets the top id of every slot group whenever the basemap is set.
     */
    private fun configureBasemap(basemap: Any?) {
        setBasemapTo(basemap)
        topLayerGroup.setTopId(null)
        middleLayerGroup.setTopId(null)
        bottomLayerGroup.setTopId(null)
    }

    /**
     * Ignored while a basemap change is in progress. Otherwise any existing style terrain and its
     * source are removed before the new one is added, or left removed when terrain is null.
     */
    public fun changeTerrain(terrain: MapboxTerrain?) {
        if (!isBasemapChanging) {
            updateTerrain(terrain) {
                clearStyleTerrain()
                if (terrain != null) {
                    updateStyleTerrain(terrain)
                }
            }
        }
    }

    /**
     * No-op when the terrain is equal. The style edit runs before draping is recomputed and before
     * the change event fires, so listeners see the style already updated.
     */
    private fun updateTerrain(terrain: MapboxTerrain?, event: () -> Unit = {}) {
        if (terrain != this.terrain) {
            this.terrain = terrain
            event()
            isDrapingRequired = determineDrapingNeed()
            changedTerrainSource.trigger(Maybe(terrain))
        }
    }

    private fun clearStyleTerrain() {
        style?.apply {
            removeTerrainSource()
            removeTerrain()
        }
    }

    private fun updateStyleTerrain(newTerrain: MapboxTerrain) {
        style?.apply {
            // The same source id is used to add the DEM source and to point the terrain at it.
            addRasterDemSource(
                "terrain_raster_dem_source",
                newTerrain.source,
                newTerrain.tileSize,
                newTerrain.zoomRange.first,
                newTerrain.zoomRange.last
            )
            setTerrain("terrain_raster_dem_source", newTerrain.exaggeration)
        }
    }

    /**
     * Ignored while a basemap change is in progress. Otherwise a null sky removes the atmosphere,
     * any other sky replaces it, and isSkySet is marked.
     */
    public fun changeSky(sky: MapboxSky?) {
        if (!isBasemapChanging) {
            updateSky(sky) {
                if (sky == null) {
                    style?.removeAtmosphere()
                } else {
                    updateStyleSky(sky)
                }

                isSkySet = true
            }
        }
    }

    /**
     * No-op when the sky is equal; the style edit runs before the change event fires.
     */
    private fun updateSky(sky: MapboxSky?, event: () -> Unit) {
        if (sky != this.sky) {
            this.sky = sky
            event()
            skySource.trigger(Maybe(sky))
        }
    }

    private fun updateStyleSky(newSky: MapboxSky) {
        // Each sky value is converted with toZoomExpression given a fallback, and the horizon
        // range ends are scaled by 20, e.g. 0.5..1.0 becomes 10..20.
        style?.setAtmosphere(
            newSky.horizonColor.toZoomExpression(WHITE),
            newSky.skyColor.toZoomExpression(colorOfInt(0xFF245CDF.toInt())),
            newSky.horizonBlend.toZoomExpression(0.5),
            newSky.horizonRange.first * 20,
            newSky.horizonRange.last * 20,
            newSky.spaceColor.toZoomExpression(BLACK),
            newSky.starIntensity.toZoomExpression(0.15)
        )
    }

    /**
     * Example: left = 10, right = 10 gives right = nextUp(10), a box of nonzero width. Bounds are
     * passed on as left, bottom, right, top.
     */
    internal fun queryVisibleFeatures(
        bounds: Bounds,
        ids: Sequence<Any>,
        callback: (List<Any>) -> Unit
    ): Disposable {
        val left = bounds.left
        val top = bounds.top
        // Keep the query box from collapsing to zero width or height
        val right = bounds.right.coerceAtLeast(Math.nextUp(left))
        val bottom = bounds.bottom.coerceAtLeast(Math.nextUp(top))

        return queryVisibleFeatures(left, bottom, right, top, ids, callback)
    }

    internal abstract fun queryVisibleFeatures(
        left: Double,
        bottom: Double,
        right: Double,
        top: Double,
        ids: Sequence<Any>,
        callback: (List<Any>) -> Unit
    ): Disposable

    /**
     * Open so subclasses can throttle GeoJSON source updates; here every update goes straight
     * through.
     */
    internal open fun geojsonSourceThrottle(style: Style, sourceId: String, features: String): SourceThrottle {
        return NonThrottleSourceThrottle(style, sourceId, features)
    }

    /**
     * Middle and bottom layers carry a slot name, while top layers get none.
     */
    final override fun addLayer(layer: Layer, index: Int, slot: LayerSlot) {
        super.addLayer(layer, index, slot)

        when (slot) {
            LayerSlot.TOP -> onLayerAdded(topLayerGroup, layer, index, null)
            LayerSlot.MIDDLE -> onLayerAdded(middleLayerGroup, layer, index, "middle")
            LayerSlot.BOTTOM -> onLayerAdded(bottomLayerGroup, layer, index, "bottom")
        }
    }

    /**
     * A layer without a Mapbox adapter still gets an empty placeholder group, so child indices
     * stay aligned with the slot's layer indices used by arrange, remove and move.
     */
    private fun onLayerAdded(layerGroup: LayerGroup, layer: Layer, index: Int, slotName: String?) {
        when (layer.adapter) {
            is MapboxAdapter -> {
                val layerAdapter = layer.adapter as MapboxAdapter
                layerAdapter.layerSlot = slotName
                layerGroup.addChild(layerAdapter.layerNode, index)
                layerAdapter.mapboxStyle = style
            }
            else -> {
                layerGroup.addChild(LayerGroup(), index)
            }
        }
    }

    internal abstract fun triggerRepaint()

    /**
     * Reorders the matching child in the slot group using the same indices as the base class, then
     * requests a repaint.
     */
    final override fun arrangeLayer(layer: Layer, oldIndex: Int, newIndex: Int, slot: LayerSlot) {
        super.arrangeLayer(layer, oldIndex, newIndex, slot)

        val layerGroup = findLayerGroup(slot)
        layerGroup.arrangeChild(oldIndex, newIndex)
        triggerRepaint()
    }

    /**
     * Relies on the placeholder alignment, since the child at the layer's index is removed without
     * checking which node it is.
     */
    final override fun removeLayer(layer: Layer, index: Int, slot: LayerSlot) {
        super.removeLayer(layer, index, slot)

        val layerGroup = findLayerGroup(slot)
        layerGroup.removeChildAt(index)
    }

    final override fun moveLayer(
        layer: Layer,
        fromSlot: LayerSlot,
        oldIndex: Int,
        toSlot: LayerSlot,
        newIndex: Int
    ) {
        super.moveLayer(layer, fromSlot, oldIndex, toSlot, newIndex)

        (layer.adapter as? MapboxAdapter)?.layerSlot = when (toSlot) {
            LayerSlot.BOTTOM -> "bottom"
            LayerSlot.MIDDLE -> "middle"
            LayerSlot.TOP -> null
        }

        // Moves the child node between slot groups at the same indices the base class used.
        findLayerGroup(fromSlot).transferChild(oldIndex, findLayerGroup(toSlot), newIndex)
        triggerRepaint()
    }

    private fun findLayerGroup(slot: LayerSlot): LayerGroup = when (slot) {
        LayerSlot.TOP -> topLayerGroup
        LayerSlot.MIDDLE -> middleLayerGroup
        LayerSlot.BOTTOM -> bottomLayerGroup
    }

    /**
     * Runs the options' automation once the map has loaded.
     */
    internal fun completeCreate(options: MapViewportOptions) {
        applyAutomationAfterLoad(options.automation)
    }

    /**
     * Completes the projection, draping, terrain and sky event sources after base disposal and
     * stops syncing projection into the style.
     */
    override fun dispose() {
        super.dispose()

        projectionSource.complete()
        projectionDisposable.dispose()
        drapingRequiredSource.complete()
        changedTerrainSource.complete()
        skySource.complete()
    }
}
