package com.weather.pangea.map

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.Layer
import com.weather.pangea.source.Source
import com.weather.pangea.time.Animator
import com.weather.pangea.time.AnimatorOptions
import com.weather.pangea.time.TimeSpan
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant

/**
 * Options which define the initial map viewport.
 */
class MapViewportOptions {
    var pitch: Double = 0.0
        private set
    /**
     * The check runs on every assignment, including in normalize, and rejects a range whose start
     * exceeds endInclusive.
     */
    var pitchRange: DoubleRange by PropertyDelegates.precondition(DoubleRange(0.0, 85.0)) {
        require(!it.isEmpty()) { "$it must have start <= endInclusive" }
    }

    val worldView: WorldView? = null

    val basemap: Any? = null

    var zoomLevel: Double = 3.0
        private set

    var zoomRange: DoubleRange by PropertyDelegates.precondition(DoubleRange(0.0, 25.0)) {
        require(!it.isEmpty()) { "$it must have start <= endInclusive" }
    }

    /**
     * The initial geographic center of the map.
     */
    val geoCenter: GeoPoint = GeoPoint(0.0, 0.0)

    /**
     * The initial map bearing (rotation).
     */
    val bearing: Double = 0.0

    /**
     * The projection technique used by the map.
     */
    val projection: MapProjection = MapProjection.MERCATOR

    /**
     * The locale to use when localizing elements on the map.
     */
    val locale: Locale? = null

    /**
     * The time to wait while trying to load the
     * initial map style and assets.
     */
    val loadingTimeout: TimeSpan = TimeSpan(seconds = 5)

    val animatorOptions: AnimatorOptions? = null

    var animator: Animator? = null

    /**
     * The maximum bounds the map can pan and zoom to.
     */
    val maximumBounds: GeoBounds? = null

    /**
     * Which sources are present on the map.
     */
    val sources: Map<String, Source> = mapOf()

    /**
     * Which layers are present on the map.
     */
    val layers: List<Layer> = listOf()

    /**
     * Which images are present on the map.
     */
    val images: Map<String, PangeaImage> = mapOf()

    /**
     * The duration of time since the last map move operation before
     * the map is considered to be idle.
     */
    private var mapMoveIdleTimeout: TimeSpan by PropertyDelegates.precondition(TimeSpan(milliseconds = 64)) {
        // Rejects negative and infinite durations. Zero is allowed.
        require (!it.isNegative && it.isFinite) { "mapMoveIdleTimeout must be a finite non negative duration." }
    }

    /**
     * The date and time to use when outputs are generated.
     */
    val exported: Instant? = null

    /**
     * The automation component to use.
     */
    val automation: AutomationOptions?
        get() = null

    /**
     * The behaviors to apply to the map.
     */
    val behaviors: MapBehaviorsOptions?
        get() = null

    val coroutineContext: CoroutineContext? = null

    /**
     * Ranges are clamped before the values so that each value lands inside the clamped range. For
     * example, zoomRange 10..30 with zoomLevel 3 becomes 10..25 with zoomLevel 10. A range wholly
     * outside the limits, such as 30..40, collapses to 25..25, which still passes the non-empty
     * check.
     */
    fun normalize() {
        zoomRange = DoubleRange(
            zoomRange.start.coerceIn(0.0, 25.0),
            zoomRange.endInclusive.coerceIn(0.0, 25.0))
        // coerceIn would throw on an empty range, but the precondition on zoomRange rules one out.
        zoomLevel = zoomLevel.coerceIn(zoomRange.start, zoomRange.endInclusive)

        pitchRange = DoubleRange(
            pitchRange.start.coerceIn(0.0, 85.0),
            pitchRange.endInclusive.coerceIn(0.0, 85.0))
        pitch = pitch.coerceIn(pitchRange.start, pitchRange.endInclusive)
    }

    /**
     * Without animatorOptions, default options are used. The map's coroutineContext fills in only
     * when the options have none of their own.
     */
    internal fun createAnimator(): Animator {
        val options = animatorOptions ?: AnimatorOptions()
        val context = coroutineContext
        if (context != null && options.coroutineContext == null) {
            // This writes into the options object itself, so a supplied animatorOptions keeps the
            // context afterwards.
            options.coroutineContext = context
        }
        return Animator(options)
    }
}
