/*
 * Provides an abstract map viewport backed by a Mapbox `MapboxMap` engine, with the
 * map-independent behaviour inherited from `AbstractMapboxViewport`. Tile-covering queries go
 * straight to the engine. A symbol scale, checked to be above zero and seeded from
 * `MapboxViewportOptions`, is tied to an event source. That source is subscribed during
 * construction, so each value it emits reaches the subclass's `updateSymbolScale`. Location layers
 * get a Mapbox adapter before base initialization. Disposal releases the base, the four ornaments
 * and the subscription, then completes the source.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.MapboxMap
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.getMapViewportOptions
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import com.weather.pangea.mapbox.location.MapboxLocationAdapter
import com.weather.pangea.visual.Anchor

public abstract class MapboxViewport(
    public val engine: MapboxMap,
    mapboxOptions: MapboxViewportOptions,
    mapOptions: MapViewportOptions,
    initialRegion: MapRegion,
    private val ornamentDefaults: MapboxOrnamentDefaults,
    density: Double,
) : AbstractMapboxViewport(
    initialRegion,
    mapboxOptions,
    mapOptions,
    density,
) {
    override fun coveringTiles(tileSize: Int, minZoom: Int, maxZoom: Int, wrapTileCoordinates: Boolean) =
        engine.coveringTiles(tileSize, minZoom, maxZoom, wrapTileCoordinates)

    public companion object {
        // Ornaments can only be placed at these four corner anchors; centre and edge-middle
        // anchors are not listed.
        internal val SUPPORTED_ORNAMENT_ANCHORS = listOf(
            Anchor.TOP_RIGHT,
            Anchor.TOP_LEFT,
            Anchor.BOTTOM_RIGHT,
            Anchor.BOTTOM_LEFT,
        )

        // Builds a viewport using the options read from `mapView` and default Mapbox options, and
        // hands the result to `callback` instead of returning it.
        public fun create(
            mapView: MapView,
            accessToken: String,
            callback: Callback<MapboxViewport>,
        ) {
            createMapboxViewportAndApplyAutomation(
                mapView,
                accessToken,
                mapView.getMapViewportOptions(),
                MapboxViewportOptions(),
                callback,
            )
        }
    }

    internal abstract fun updateSymbolScale(symbolScale: Double)

    internal abstract val location: MapboxLocationPlugin
    public abstract val logo: MapboxLogo
    public abstract val attribution: MapboxAttribution
    public abstract val compass: MapboxCompass
    public abstract val scaleBar: MapboxScaleBar

    public val symbolScaleChanged: EventSource<Double> get() = symbolScaleSource
    /**
     * Property initializers run top to bottom, so this source must be created here, before the
     * delegate and the subscription below use it.
     */
    private val symbolScaleSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Starts at `mapboxOptions.symbolScale`, and any assignment of 0 or a negative value throws
     * `IllegalArgumentException`.
     */
    private var symbolScale: Double by event(symbolScaleSource, mapboxOptions.symbolScale) { require(it > 0.0) { "symbolScale must be greater than 0 but was $it" } }
    /**
     * Subscribing in the constructor keeps the engine-specific `updateSymbolScale` in step with
     * every emitted scale until `dispose` releases it.
     */
    private val symbolScaleDisposable: Disposable = symbolScaleChanged.subscribe {
        updateSymbolScale(it)
    }

    override fun initializeLayerForMap(layer: Layer) {
        // Only a `LocationLayer` is given an adapter, and it is attached before `super` runs so
        // base initialization already sees it; other layers pass straight through.
        when (layer) {
            is LocationLayer -> layer.adapter = MapboxLocationAdapter(this, layer)
        }
        super.initializeLayerForMap(layer)
    }

    override fun dispose() {
        super.dispose()
        logo.dispose()
        attribution.dispose()
        compass.dispose()
        scaleBar.dispose()
        // The subscription is released before the source is completed, so completion does not
        // reach `updateSymbolScale` on a disposed viewport.
        symbolScaleDisposable.dispose()
        symbolScaleSource.complete()
    }
}
