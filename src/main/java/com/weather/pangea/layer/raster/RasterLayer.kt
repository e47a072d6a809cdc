package com.weather.pangea.layer.raster

import com.weather.pangea.core.ActivatableReference
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.Severity
import com.weather.pangea.core.Size
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.nextId
import com.weather.pangea.data.Temporal
import com.weather.pangea.geography.Distance
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.EmptyLayerDataBinder
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerDataBinder
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.PullAdapter
import com.weather.pangea.layer.TiledPullDataBinder
import com.weather.pangea.layer.getCurrentSequence
import com.weather.pangea.layer.logText
import com.weather.pangea.source.raster.RasterSource
import com.weather.pangea.visual.Interpolation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function4
import kotlin.ranges.IntRange
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers

/**
 * A layer resulting from the composite of a single raster data source.
 *
 * @property id Unique layer identifier
 * @property opacity Layer opacity, a value from 0 to 1
 * @property slidingEnabled Whether the time range of the layer moves with the current time, optional (default: true)
 * @property coroutineContext Context used for coroutine jobs, optional (default: [Dispatchers.Main])
 * @property isAnimate Whether this layer can animate, optional (default: true)
 * @property fadeIn The map zoom level range whose start can raise the lower bound of the zoom range, optional (default: null)
 * @property fadeOut The map zoom level range whose end can lower the upper bound of the zoom range, optional (default: null)
 * @property slot The layer slotting, optional (default: [LayerSlot.TOP])
 * @property blendingEnabled Data composite blending with layers behind
 * @property brightness Brightness values (0..1), default:[DEFAULT_BRIGHTNESS]
 * @property contrast Contrast values (-1..1), default: 0.0
 * @property elevation Elevation of the layer, used to sort the layer in relation to other objects
 * @property hue Hue, default: 0.0
 * @property interpolation Indicates how the data is interpolated (sampled), default:[Interpolation.LINEAR]
 * @property saturation Saturation values (-1..1), default: 0.0
 * @property adapter The adapter to use with source data, value Default: null
 */
public class RasterLayer(
    source: RasterSource,
    blendingEnabled: Boolean = true,
    id: String = nextId("raster-layer"),
    opacity: Double = 1.0,
    zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE,
    timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE,
    slidingEnabled: Boolean = true,
    isAnimate: Boolean = true,
    fadeIn: DoubleRange? = null,
    fadeOut: DoubleRange? = null,
    slot: LayerSlot = LayerSlot.TOP,
    brightness: DoubleRange = DEFAULT_BRIGHTNESS,
    contrast: Double = 0.0,
    elevation: Distance = DEFAULT_ELEVATION,
    hue: Double = 0.0,
    interpolation: Interpolation = Interpolation.LINEAR,
    saturation: Double = 0.0,
    coroutineContext: CoroutineContext = Dispatchers.Main
) : Layer(id, opacity, zoomRange, timeRange, slidingEnabled, isAnimate, fadeIn, fadeOut, slot) {

    /**
     * Creates a layer for the given source with all other values at their defaults.
     */
    public constructor(source: RasterSource) : this(source, isAnimate = true)

    /**
     * The source of the data.
     */
    public val source: RasterSource = source

    /**
     * Placeholder until init subscribes to the source's changes.
     */
    private var sourceDisposable: Disposable = EmptyDisposable

    private val blendingEnabledSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Signaled when blending is enabled or disabled.
     */
    public val blendingEnabledChanged: EventSource<Boolean>
        get() = blendingEnabledSource
    public var blendingEnabled: Boolean by event(blendingEnabledSource, blendingEnabled)

    private val brightnessSource: TriggerableEventSource<DoubleRange> = createEventSource()

    /**
     * Color correction: relative lightness or darkness of a color with values between 0 and 1.
     *
     * Signaled with previous and current color values when changed.
     */
    public val brightnessChanged: EventSource<DoubleRange>
        get() = brightnessSource

    public var brightness: DoubleRange by event(
        brightnessSource,
        brightness
    ) {
        // Both ends must lie in 0..1, e.g. 0.2..0.8 passes while 0.5..1.2 fails here.
        require(it.start >= 0.0 && it.endInclusive <= 1.0) {
            "Invalid brightness, $it, values must be in the range of 0 to 1"
        }
        // A reversed range such as 0.8..0.2 passes the bounds check above but is rejected here.
        require(it.start <= it.endInclusive) {
            "Range, $it, must be an increasing range"
        }
    }

    private val contrastSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Color correction: The difference in color that makes an object distinguishable.
     *
     * Signaled with previous and current color values when changed.
     */
    public val contrastChanged: EventSource<Double>
        get() = contrastSource
    /**
     * Inclusive bounds: -1.0 and 1.0 are both accepted, 1.01 throws.
     */
    public var contrast: Double by event(contrastSource, contrast) { value ->
        require(value in -1.0..1.0) { "Invalid contrast, $value, values must be in the range of -1.0 to 1.0" }
    }

    private val elevationSource: TriggerableEventSource<Distance> = createEventSource()

    /**
     * Elevation of layer, used for z ordering in relation to other objects.
     *
     * Signaled with previous and current elevation values when changed.
     */
    public val elevationChanged: EventSource<Distance>
        get() = elevationSource
    public var elevation: Distance by event(elevationSource, elevation)

    private val hueSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Color correction: the degree to which a color can be described as red, yellow, green, or blue.
     *
     * Signaled with previous and current hue values when changed.
     */
    public val hueChanged: EventSource<Double>
        get() = hueSource
    public var hue: Double by event(hueSource, hue)

    private val interpolationSource: TriggerableEventSource<Interpolation> = createEventSource()

    /**
     * Indicates how the data is interpolated (sampled).
     *
     * Signaled with previous and current interpolation values when changed.
     */
    public val interpolationChanged: EventSource<Interpolation>
        get() = interpolationSource

    public var interpolation: Interpolation by event(interpolationSource, interpolation)

    private val saturationSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Color correction: indicates how "deep" a color is.
     *
     * Signaled with previous and current saturation values when changed.
     */
    public val saturationChanged: EventSource<Double>
        get() = saturationSource
    /**
     * Inclusive bounds: -1.0 and 1.0 are both accepted, 1.01 throws.
     */
    public var saturation: Double by event(saturationSource, saturation) { value ->
        require(value in -1.0..1.0) { "Invalid saturation, $value, values must be in the range of -1.0 to 1.0" }
    }

    /**
     * Empty binder until an adapter is assigned.
     */
    private var dataBinder: LayerDataBinder = EmptyLayerDataBinder()

    // Reference to the data binder, starts deactivated
    private val dataBinderReference = ActivatableReference<LayerDataBinder?>().also {
        // Deactivated before the initial binder is set so the binder stays inactive until the
        // layer itself is activated.
        it.deactivate()
        it.setReference(dataBinder)
    }

    private val tileProvider = { bounds: GeoBounds, zoom: Int, zoomRange: IntRange, tileSize: Size, tileScheme: TileScheme, factory: (Int, Int, Int, Size) -> com.weather.pangea.core.Tile ->

        // Only provide tiles if attached to a map (and pass along the factory)
        map?.let {
            // The map's region is copied with the requested bounds and zoom level; with no map
            // attached an empty list is returned.
            it.calculateTiles(
                it.region.copy(bounds, zoom),
                zoomRange,
                tileSize,
                tileScheme,
                factory
            )
        } ?: emptyList()
    }

    /**
     * The adapter to use with source data.
     */
    override var adapter: RasterAdapter? by PropertyDelegates.onChanged(null) {

        // A new binder replaces the current one whenever the adapter changes, and it gets the
        // source's current sequence right away so it does not wait for the next source change
        // before binding.
        dataBinder = if (it is PullAdapter) {
            // Bind data adapter with source
            TiledPullDataBinder(it, source)
        } else {
            // Empty data binder used when no adapter is set.
            EmptyLayerDataBinder()
        }.apply { changeSequence(source.getCurrentSequence()) }

        // Initialize loading changed with data binder since loading is reset in new binder
        setLoadingState(false)

        // Point the reference at the current data binder
        dataBinderReference.setReference(dataBinder)

        // Event handlers
        dataBinder.isLoadingChanged.subscribe { isLoading ->
            setLoadingState(isLoading)
        }
        // A null failure means the adapter recovered, so any earlier failure is cleared.
        it?.attachFailureListener { failure ->
            when (failure) {
                null -> clearFailure()
                else -> markFailure(failure)
            }
        }

        // Get proper rendering of adapter
        update()
    }

    /**
     * Always a single-element list holding the one source.
     */
    private val sources: List<RasterSource> = listOf(source)

    init {
        // Respond to source changes by rebinding to the new data sequence
        sourceDisposable = source.changed.subscribe {
            log(Severity.Debug) {
                if (source is Temporal) {
                    // A missing sequence logs an empty time list instead of failing.
                    val times = source.currentSequence?.times.orEmpty().joinToString { dataTime ->
                        "${dataTime.logText} valid from ${dataTime.validRange.start} to ${dataTime.validRange.endInclusive}"
                    }
                    "$id: Source at runtime: ${source.currentSequence?.runtime} has times for $times"
                } else {
                    "$id: Non temporal source updated"
                }
            }
            // Order matters: the binder takes the new sequence first, then display time is reset
            // against it, then a forced update rebinds.
            dataBinder.changeSequence(source.getCurrentSequence())
            resetDisplayTime()
            update(true)
        }
    }

    // Writes the message to every configured log writer when the severity is enabled
    private inline fun log(severity: Severity, message: () -> String) {
        val config = PangeaLogConfig
        // Message lambda runs only when the severity is enabled, so building log text costs
        // nothing otherwise.
        if (config.minSeverity <= severity) {
            val text = message()
            // Every log line carries the configured tag followed by this class name.
            val tag = "${config.tag}: RasterLayer"
            for (writer in config.logWriterList) {
                writer.log(severity, text, tag, null)
            }
        }
    }

    override fun prefetch() {
        // Prefetching is skipped until the source is ready.
        if (source.isReady) {
            dataBinder.prefetch(prefetchTime)
        }
    }

    override fun doUpdate() {
        // Base layer update runs first so display and preload times are current before binding.
        super.doUpdate()

        if (source.isReady) {
            // Snapshot into locals so the logged values match exactly what is passed to bind.
            val id = id
            val displayTime = displayTime
            val preloadTime = preloadTime
            val preloading = isPreloading
            log(Severity.Verbose) {
                if (preloading) {
                    "$id: Updating to display $displayTime and loading $preloadTime"
                } else {
                    "$id: Updating to display $displayTime "
                }
            }
            // Binding only happens once the source is ready; otherwise the next source change
            // triggers the update.
            dataBinder.bind(displayTime, preloadTime, preloading)
        } else {
            // Wait for data sequence update
            log(Severity.Debug) { "Cannot process because source is not ready" }
        }
    }

    override fun activate() {
        super.activate()
        // Base layer is activated first, then the binder reference; deactivate runs in the reverse
        // order.
        dataBinderReference.activate()
    }

    override fun deactivate() {
        // Binder reference is deactivated before the base layer, mirroring activate.
        dataBinderReference.deactivate()
        super.deactivate()
    }

    override fun dispose() {
        // Stop responding to updates from source. Source will not be disposed
        sourceDisposable.dispose()

        // Dispose the data binder reference
        dataBinderReference.dispose()

        // Dispose the adapter
        adapter?.dispose()
        // Assigning null runs the adapter change handler, which swaps in an EmptyLayerDataBinder,
        // clears loading state and calls update.
        adapter = null

        // Completing each event source tells subscribers that no further change events will
        // follow; done before the base layer is disposed.
        blendingEnabledSource.complete()
        brightnessSource.complete()
        contrastSource.complete()
        elevationSource.complete()
        hueSource.complete()
        interpolationSource.complete()
        saturationSource.complete()

        super.dispose()
    }

}
