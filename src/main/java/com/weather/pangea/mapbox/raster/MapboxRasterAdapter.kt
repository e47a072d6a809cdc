/*
 * Connects a raster layer to Mapbox. Two RasterFetcher instances pull tiles from the layer's
 * source: one feeds TilesetRenderer, which pushes the tiles into a CustomRasterSource, and the
 * other only preloads. The Mapbox raster layer is created lazily. It is made once a style is set
 * and the custom source exists, whichever of the two happens last. Appearance changes on the layer
 * restyle that Mapbox layer in place. Losing the style clears the layer group. Dispose deactivates
 * both fetchers, cancels the coroutine scope and releases the subscriptions and the source.
 */
package com.weather.pangea.mapbox.raster

import com.mapbox.maps.Style
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.merge
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.layer.PullAdapter
import com.weather.pangea.layer.raster.RasterAdapter
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.mapbox.createOpacityExpression
import com.weather.pangea.mapbox.custom.raster.CustomRasterSource
import com.weather.pangea.mapbox.internal.MapboxTransition
import com.weather.pangea.mapbox.internal.RasterLayer
import com.weather.pangea.mapbox.internal.mapboxFactory
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.toMapboxRaster
import com.weather.pangea.source.Tileset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A Mapbox-renderable [RasterAdapter].
 */
public class MapboxRasterAdapter internal constructor(
    public val map: AbstractMapboxViewport,
    public val layer: com.weather.pangea.layer.raster.RasterLayer,
    mainCoroutineContext: CoroutineContext,
    mode: RasterAdapterMode,
) : PullAdapter, MapboxAdapter, RasterAdapter {

    /**
     * Only an existing Mapbox layer is updated here. createLayer copies the current slot, so a
     * slot set before the layer exists is still applied when the layer is made.
     */
    override var layerSlot: String? by PropertyDelegates.onChanged(null) { slot ->
        mapboxLayer?.let {
            it.slot = slot
            layerGroup.updateStyle()
        }
    }

    /**
     * Last display tileset passed to bind. The next bind compares against it to decide whether the
     * fetcher must re-send its tiles.
     */
    private var displayTileset: Tileset? = null
    private val layerGroup: LayerGroup
    private val scope: CoroutineScope
    private val customSource: CustomRasterSource
    private val tilesetRenderer: TilesetRenderer
    private val fetcher: RasterFetcher
    private val prefetcher: RasterFetcher
    private val disposables: CompositeDisposable
    private var mapboxLayer: RasterLayer? = null
    /**
     * Kept so that deactivate can cancel the prefetcher's launched activation if it has not run
     * yet.
     */
    private var prefetchActivateJob: Job? = null

    override var mapboxStyle: Style? = null
        set(value) {
            // Setting the same style again does nothing, so repeated assignments neither rebuild
            // nor clear the layer.
            if (field != value) {
                field = value
                customSource.updateMapboxStyle(value)
                // Dropping the layer reference matters here. It lets the next non-null style run
                // createLayer again instead of reusing a layer from a style that is gone.
                if (value == null) {
                    layerGroup.clear()
                    mapboxLayer = null
                } else {
                    // If the source is not in the style yet, layer creation is left to the display
                    // fetcher's callback.
                    if (customSource.sourceExists) createLayer()
                }
            }
        }

    init {
        // SupervisorJob keeps one failed launched fetch from cancelling the others.
        scope = CoroutineScope(SupervisorJob() + mainCoroutineContext)
        // This source id must equal the one createLayer passes, or the Mapbox layer would point at
        // no source. In SNAPSHOT mode blending is forced off and placeholders are sent for missing
        // tiles.
        customSource = CustomRasterSource(
            sourceId = "${layer.id}_source",
            blendingEnabled = mode.effectiveBlend(layer.blendingEnabled),
            sendPlaceholderForMissingTiles = mode.sendPlaceholders,
        )
        tilesetRenderer = TilesetRenderer(customSource)
        // Each result is rendered first. A layer is then created if the source now exists but no
        // layer has been made yet.
        fetcher = RasterFetcher(
            map = map,
            source = layer.source,
            preload = false,
            blend = mode.effectiveBlend(layer.blendingEnabled),
            callback = { tileset, tiles ->
                tilesetRenderer.show(displayTileset, tileset, tiles)
                if (customSource.sourceExists && mapboxLayer == null) {
                    createLayer()
                }
            },
        )
        // No callback is given and blending is off. Its results are not rendered here, so it
        // serves only as a preload.
        prefetcher = RasterFetcher(
            map = map,
            source = layer.source,
            preload = true,
            blend = false,
        )
        layerGroup = LayerGroup()
        disposables = CompositeDisposable().also {
            it += fetcher
            it += prefetcher
            // Only STANDARD mode follows blending changes. The source and the display fetcher both
            // switch, and the fetcher re-fetches with the new flag.
            if (mode.supportsBlendingChanges) it += layer.blendingEnabledChanged.subscribe { blend ->
                customSource.updateBlendingEnabled(blend)
                fetcher.changeBlend(blend)
            }
            it += merge(
                layer.brightnessChanged,
                layer.contrastChanged,
                layer.elevationChanged,
                layer.hueChanged,
                layer.interpolationChanged,
                layer.saturationChanged,
                layer.effectiveOpacityChanged,
                layer.fadeInChanged,
                layer.fadeOutChanged,
            ).subscribe {
                // Any of these events restyles the whole layer, not just the changed property. The
                // group then pushes the update to the map.
                mapboxLayer?.let(::style)
                layerGroup.updateStyle()
            }
        }
    }

    override val layerNode: LayerNode get() = layerGroup

    override fun isLoadingChanged(): EventSource<Boolean> = fetcher.isLoadingChanged()

    override val isDisposed: Boolean get() = disposables.isDisposed

    override fun changeSequence(sequence: TimeSequence) {}

    private fun createLayer() {
        // The layer id and source id both derive from the layer id. The same layer therefore
        // always maps to the same Mapbox ids.
        mapboxLayer = mapboxFactory.createRasterLayer(
            layerId = "${layer.id}_layer",
            source = "${layer.id}_source",
        ).apply {
            emissiveStrength(1.0)
            style(this)
            slot = layerSlot
            layerGroup.addLayer(this)
        }
    }

    private fun style(mapboxLayer: RasterLayer) {
        // A zero-duration transition makes each restyle take effect at once instead of animating.
        val transition = MapboxTransition(0, 0)
        // The brightness range maps its first and last bounds onto Mapbox's min and max
        // brightness.
        mapboxLayer.brightnessMin(layer.brightness.first.toLiteral())
        mapboxLayer.brightnessMinTransition(transition)
        mapboxLayer.brightnessMax(layer.brightness.last.toLiteral())
        mapboxLayer.brightnessMaxTransition(transition)
        mapboxLayer.contrast(layer.contrast.toLiteral())
        mapboxLayer.contrastTransition(transition)
        mapboxLayer.elevation(layer.elevation.meters.toLiteral())
        mapboxLayer.elevationTransition(transition)
        mapboxLayer.hue(layer.hue.toLiteral())
        mapboxLayer.hueTransition(transition)
        mapboxLayer.interpolation(layer.interpolation.toMapboxRaster())
        mapboxLayer.saturation(layer.saturation.toLiteral())
        mapboxLayer.saturationTransition(transition)
        // Opacity is one expression combining effective opacity with the fade-in and fade-out
        // settings.
        mapboxLayer.opacity(createOpacityExpression(layer.effectiveOpacity, layer.fadeIn, layer.fadeOut, null))
    }

    override fun activate() {
        // The display fetcher activates right away and re-fetches its last tileset. The
        // prefetcher's activation is queued on the scope.
        fetcher.activate()
        prefetchActivateJob = scope.launch { prefetcher.activate() }
    }

    override fun bind(displayTileset: Tileset?, tileset: Tileset?) {
        // A new display tileset forces the fetcher to re-send its tiles. For example, bind(A, T)
        // followed by bind(B, T) still calls the callback for T, even though the fetch tileset did
        // not change.
        val displayTilesetChanged = displayTileset != this.displayTileset
        this.displayTileset = displayTileset
        fetcher.fetch(tileset, displayTilesetChanged)
    }

    override fun prefetch(tileset: Tileset?) {
        // Prefetches run on the scope, so they stop once dispose cancels it.
        scope.launch { prefetcher.fetch(tileset, false) }
    }

    override fun attachFailureListener(listener: (Any?) -> Unit) {
        fetcher.attachFailureListener(listener)
    }

    override fun deactivate() {
        // The pending prefetch activation is cancelled first. Otherwise it could reactivate the
        // prefetcher after it is deactivated below.
        prefetchActivateJob?.cancel()
        prefetchActivateJob = null
        fetcher.deactivate()
        prefetcher.deactivate()
    }

    override fun dispose() {
        deactivate()
        // The scope is cancelled after deactivation, so no launched prefetch outlives the adapter.
        scope.cancel()
        layerGroup.clear()
        disposables.dispose()
        customSource.dispose()
    }
}
