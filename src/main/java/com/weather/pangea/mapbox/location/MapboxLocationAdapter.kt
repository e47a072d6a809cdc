/*
 * Connects a LocationLayer to the map's location plugin. Construction enables the plugin and its
 * bearing, pushes a puck configuration built from the layer's properties, and rebuilds it whenever
 * any of those properties, the slot, the visibility or the zoom-based fade opacity changes.
 * Position and bearing updates from the plugin are stored and re-exposed as event streams that
 * begin with the current value. The first configuration also adds a LocationLayerNode to the layer
 * group; later position updates may poll the style until the indicator layer appears, then
 * rearrange that node. Disposal cancels pending coroutines, drops every subscription and turns the
 * plugin off.
 */
package com.weather.pangea.mapbox.location

import com.mapbox.maps.Style
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.eventSourceOf
import com.weather.pangea.core.merge
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.core.startWith
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationAdapter
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.LocationLayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.mapbox.internal.LOCATION_INDICATOR_LAYER
import com.weather.pangea.mapbox.internal.PUCK_BEARING_COURSE
import com.weather.pangea.mapbox.internal.PUCK_BEARING_HEADING
import com.weather.pangea.mapbox.internal.PuckConfiguration
import com.weather.pangea.mapbox.internal.PuckImage
import com.weather.pangea.mapbox.internal.calculateFadeOpacity
import com.weather.pangea.mapbox.internal.configurePuck
import com.weather.pangea.mapbox.internal.disable
import com.weather.pangea.mapbox.internal.disableBearing
import com.weather.pangea.mapbox.internal.enable
import com.weather.pangea.mapbox.internal.enableBearing
import com.weather.pangea.mapbox.internal.layerIds
import com.weather.pangea.mapbox.internal.setBearingSource
import com.weather.pangea.mapbox.internal.subscribeIndicatorBearingChanges
import com.weather.pangea.mapbox.internal.subscribeIndicatorPositionChanges
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.TRANSPARENT
import com.weather.pangea.visual.a
import com.weather.pangea.visual.colorOfInt
import com.weather.pangea.visual.copy

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MapboxLocationAdapter(
    val map: MapboxViewport,
    val layer: LocationLayer
) : LocationAdapter,
    MapboxAdapter {
    private val layerGroup = LayerGroup()

    override var mapboxStyle: Style? = null

    /**
     * Slot and visibility are both inputs to the PuckConfiguration, so changing either rebuilds
     * the whole puck configuration.
     */
    override var layerSlot: String? by PropertyDelegates.onChanged(null) {
        configurePuck()
    }

    override var isVisible: Boolean by PropertyDelegates.onChanged(false) {
        configurePuck()
    }

    private val locationSource: TriggerableEventSource<Maybe<GeoPoint>> = createEventSource()
    private var location: GeoPoint? by optionalEvent(locationSource, null)
    /**
     * Each new subscriber first receives the latest stored position, or an empty Maybe before the
     * first update, and then later changes.
     */
    override val locationEvents: EventSource<Maybe<GeoPoint>>
        get() = locationSource.startWith(Maybe(location))
    private val bearingEventSource: TriggerableEventSource<Maybe<Double>> = createEventSource()
    private var bearing: Double? by optionalEvent(bearingEventSource, null)
    override val bearingEvents: EventSource<Maybe<Double>>
        get() = bearingEventSource.startWith(Maybe(bearing))

    private val disposables = CompositeDisposable()

    private val scope = MainScope()

    /**
     * Set on the first arrangeLayer call and never reset, so the node-adding path in arrangeLayer
     * runs at most once per adapter.
     */
    private var layerArranged = false
    /**
     * Holds the coroutine that polls for the indicator layer. It is kept so that fixPuckLocation
     * launches no duplicate while one is active, and it is cancelled when the location becomes
     * null.
     */
    private var fixingLocationJob: Job? = null

    private var locationNode: LocationLayerNode? = null

    init {
        val plugin = map.location
        plugin.enable()
        plugin.enableBearing()

        // configurePuck here uses the default fade opacity taken from the current zoom, and as the
        // first call it also starts arrangeLayer.
        configurePuck()
        configureBearingSource()

        with(layer) {
            disposables += merge(
                puckImageChanged,
                puckEnabledChanged,
                puckShadowEnabledChanged,
                bearingImageChanged,
                bearingEnabledChanged,
                accuracyRingChanged,
                accuracyEnabledChanged,
                effectiveOpacityChanged,
                pulseColorChanged
            ).subscribe {
                configurePuck()
            }

            // Emits whether either fade bound is set. With neither set, the extra opacity is a
            // constant 1.0. Otherwise it is recomputed on every zoom event, starting from the
            // current zoom. uniqueUntilChanged means configurePuck runs only when the resulting
            // opacity actually differs.
            disposables += fadeInChanged.mergeWith(fadeOutChanged).map {
                fadeIn != null || fadeOut != null
            }.startWith(
                fadeIn != null || fadeOut != null
            ).flatMap { fadeable ->
                if (!fadeable) eventSourceOf(1.0) else {
                    this@MapboxLocationAdapter.map.zoomed.map {
                        calculateFadeOpacity(it.zoomLevel, fadeIn, fadeOut)
                    }.startWith(calculateFadeOpacity(this@MapboxLocationAdapter.map.zoomLevel, fadeIn, fadeOut))
                }
            }.uniqueUntilChanged().subscribe {
                configurePuck(it)
            }

            disposables += bearingSourceChanged.subscribe {
                configureBearingSource()
            }
        }

        // Each indicator position update stores the point before fixPuckLocation runs, because
        // fixPuckLocation reads it to decide whether to cancel or poll.
        disposables += plugin.subscribeIndicatorPositionChanges {
            location = it
            fixPuckLocation()
        }

        disposables += plugin.subscribeIndicatorBearingChanges {
            bearing = it
        }
    }

    override val layerNode: LayerNode
        get() = layerGroup

    /**
     * Returns early and cancels any poll when there is no location, and does nothing before the
     * node exists. When the node needs to move and no job is active, it checks every 10 ms for the
     * indicator layer. Polling also ends when mapboxStyle becomes null.
     */
    private fun fixPuckLocation() {
        if (location == null) {
            fixingLocationJob?.cancel()
            fixingLocationJob = null
            return
        }

        val locationNode = locationNode ?: return

        if (locationNode.needsToMove) {
            fixingLocationJob?.let { job ->
                if (job.isActive) return
            }

            // Polls until the location indicator layer exists in the style, then moves the node.
            fixingLocationJob = scope.launch {
                while (mapboxStyle != null) {
                    val layerIds = mapboxStyle?.layerIds ?: emptyList()
                    if (layerIds.contains(LOCATION_INDICATOR_LAYER)) {
                        layerGroup.arrangeChild(0, 0)
                        break
                    }
                    delay(10)
                }
            }
        }
    }

    /**
     * The default additionalOpacity is the fade factor at the current zoom. Example:
     * effectiveOpacity 0.8 with a fade of 0.5 gives puck opacity 0.4, and a ring fill with opacity
     * 0.5 has its alpha scaled by 0.5 × 0.8 × 0.5 = 0.2.
     */
    private fun configurePuck(
        additionalOpacity: Double = calculateFadeOpacity(
            map.zoomLevel,
            layer.fadeIn,
            layer.fadeOut
        )
    ) {
        // A hidden layer produces a null configuration, which is passed straight to the plugin.
        val configuration = if (isVisible) {
            val pulseColor = layer.pulseColor

            val accuracyRingColor: Int
            val accuracyRingOutlineColor: Int

            val accuracyRing = layer.accuracyRing
            // Without an accuracy ring, both fill and outline use DEFAULT_RING_COLOR. With a ring,
            // a missing fill or stroke becomes TRANSPARENT instead.
            if (accuracyRing == null) {
                accuracyRingColor = DEFAULT_RING_COLOR
                accuracyRingOutlineColor = DEFAULT_RING_COLOR
            } else {
                val fill = accuracyRing.fill
                accuracyRingColor = if (fill != null) {
                    fill.color.multiplyAlpha(
                        fill.opacity * layer.effectiveOpacity * additionalOpacity
                    )
                } else {
                    TRANSPARENT
                }
                val stroke = accuracyRing.stroke
                accuracyRingOutlineColor = if (stroke != null) {
                    stroke.color.multiplyAlpha(
                        stroke.opacity * layer.effectiveOpacity * additionalOpacity
                    )
                } else {
                    TRANSPARENT
                }
            }

            val effectiveOpacity = layer.effectiveOpacity * additionalOpacity

            // Pulsing is on only when a pulse colour is set. The shadow shows only when the puck
            // is enabled, has no custom image and has shadows enabled.
            PuckConfiguration(
                opacity = effectiveOpacity,
                accuracyRingColor = accuracyRingColor,
                accuracyRingOutlineColor = accuracyRingOutlineColor,
                accuracy = layer.accuracyEnabled,
                pulsingColor = pulseColor ?: TRANSPARENT,
                pulsing = pulseColor != null,
                puckShadow = PuckImage(
                    null, layer.puckEnabled &&
                            layer.puckImage == null &&
                            layer.puckShadowEnabled
                ),
                idleImage = createPuckImage(layer.puckEnabled, layer.puckImage),
                bearingImage = createPuckImage(layer.bearingEnabled, layer.bearingImage),
                layerSlot = layerSlot
            )
        } else {
            null
        }

        map.location.configurePuck(configuration)

        // Called after every configuration, but arrangeLayer acts only on the first call.
        arrangeLayer()
    }

    /**
     * If mapboxStyle is null, the id list is empty, so the delayed path is taken.
     */
    private fun arrangeLayer() {
        if (!layerArranged) {
            layerArranged = true

            val layerIds = mapboxStyle?.layerIds ?: emptyList()

            if (layerIds.contains(LOCATION_INDICATOR_LAYER)) {
                addLayerNode()
            } else {
                // The indicator layer is not in the style yet; add the node on the next dispatch.
                scope.launch {
                    delay(1)
                    addLayerNode()
                }
            }
        }
    }

    /**
     * The null check keeps a second LocationLayerNode from being added if this runs from both the
     * immediate and the delayed path.
     */
    private fun addLayerNode() {
        if (locationNode == null) {
            locationNode = LocationLayerNode(map.location).also {
                layerGroup.addChild(it)
            }
        }
    }

    /**
     * A disabled image yields (null, false). A custom image is looked up in map.images by its
     * source, giving its bitmap or null if it is absent. The second flag is true only when no
     * custom image was given, e.g. enabled with no ImageStyle yields (null, true).
     */
    private fun createPuckImage(visible: Boolean, puckImage: ImageStyle?): PuckImage {
        if (!visible) {
            return PuckImage(null, false)
        }

        val image = if (puckImage != null) map.images[puckImage.source] else null

        return PuckImage(image?.bitmap, puckImage == null)
    }

    /**
     * The when covers both BearingSource values and maps each to its plugin constant.
     */
    private fun configureBearingSource() {
        val plugin = map.location
        val source = when (layer.bearingSource) {
            LocationLayer.BearingSource.HEADING -> {
                PUCK_BEARING_HEADING
            }
            LocationLayer.BearingSource.COURSE -> {
                PUCK_BEARING_COURSE
            }
        }
        plugin.setBearingSource(source)
    }

    /**
     * Returns a copy of the colour with only its alpha component multiplied by the factor.
     */
    private fun Int.multiplyAlpha(alpha: Double) = copy(a = this.a * alpha)

    override val isDisposed get() = disposables.isDisposed

    /**
     * The scope is cancelled first so pending polling or node-adding coroutines cannot run after
     * disposal. Subscriptions are disposed next, then the plugin is disabled and its puck
     * configuration cleared.
     */
    override fun dispose() {
        scope.cancel()
        disposables.dispose()
        with(map.location) {
            disable()
            configurePuck(null)
            disableBearing()
        }
    }

    private companion object {
        private val DEFAULT_RING_COLOR = colorOfInt(0x4D89CFF0)
    }
}
