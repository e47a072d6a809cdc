/*
 * Shows one radar site on the map: a raster layer fed by the site's SUN radar source, an icon
 * marker at the site, and a sweep-arm image that rotates while the site is active and scales with
 * zoom. It also builds the shared map animator's story board from the site's observed times, from
 * the national radar's observed and future times, or from both joined together, depending on
 * isActive and on whether a national layer exists. setupLayer builds the layers and subscribes to
 * source changes, and init needs the viewport before any viewport work can run. configureAnimator
 * computes an AnimationConfig off the main thread, then updateUIAndCallback applies it to the
 * animator, reports the times to the parent's callback and calls attach, which mirrors animator
 * events into AnimatorInfo state. Most steps read the parent layer, cast to
 * TWCMapSDKLocalRadarLayer, for animation mode, user opacity and list caches, and clear cancels
 * the coroutine scope and disposes the subscriptions.
 */
package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.PointFeature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.fromKilometers
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.source.raster.SunRasterSourceOptions
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.transition.KeyFrame
import com.weather.pangea.transition.Transition
import com.weather.pangea.transition.DoubleTransition
import com.weather.pangea.visual.Anchor
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import java.text.DateFormat
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * nRadar is the national radar layer and may be null; when it is present this class switches its
 * opacity and takes its future times for the local timeline. A non-empty sweepArmImageColor wins
 * over sweepArmImageType, and with neither of them the white sweep-arm drawable is used untinted.
 */
class LocalRadarLayer internal constructor(
    private val context: Context,
    val localRadar: LocalRadarData,
    val nRadar: TWCMapSDKRasterLayer?,
    sweepArmImageType: SweepArmImageType?,
    sweepArmImageColor: String?
) : TWCMapSDKLayer() {

    /**
     * Result of the handle* methods, consumed by updateUIAndCallback. startTime pins the animator
     * start, currTime is the instant the playhead moves to, and storyBoard replaces the animator's
     * story board. The two callback lists hold epoch milliseconds for AnimatorData, and the
     * optional ranges become the timeRange of the national future layer and of the shown observed
     * layer. When startTime or currTime is null, that step is skipped.
     */
    data class AnimationConfig(
        val startTime: Instant?,
        val currTime: Instant?,
        val storyBoard: List<FrameSpan>,
        val observedForCallback: List<Long>,
        val futureForCallback: List<Long>,
        val futureTimeRange: Pair<Instant, Instant>? = null,
        val observedTimeRange: Pair<Instant, Instant>? = null,
    )

    companion object

    /**
     * Set by init. Because it is lateinit, any method that reads it before init runs throws
     * UninitializedPropertyAccessException; this includes configureAnimator, updateUIAndCallback
     * and isFuture.
     */
    internal lateinit var mapboxViewport: MapboxViewport
    /**
     * Built in setupLayer over the site's SUN source, and also the one entry placed in
     * observedLayers.
     */
    internal lateinit var layer: RasterLayer
    /**
     * The looping sweep-arm rotation. rotateSweepingArm creates it once and afterwards only
     * resumes it, while hideSweepingArm stops it.
     */
    private var transition: Transition? = null

    /**
     * Holds the single icon marker for the site; the random UUID gives each instance its own
     * source id.
     */
    private val radarMarkerOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    private var radarImageMarker: ImageMarker? = null

    private var sweepArmMarker: ImageMarker? = null
    /**
     * The animator handed to the most recent attach call.
     */
    private var animator: Animator? = null

    // listeners and triggers
    private var frameChangedListener: Disposable? = null
    /**
     * Zoom subscription that recomputes currentScale; disposed by clear.
     */
    private var zoomObserver: Disposable? = null
    /**
     * Subscription to the site source's changed event, which reruns configureAnimator whenever the
     * source changes; disposed by clear.
     */
    private var timesChangedObserver: Disposable? = null
    /**
     * One changed subscription per national pangea source, added in setupLayer, so new national
     * times also rerun configureAnimator.
     */
    private val nationalObservers = CompositeDisposable()
    // the animator and state subscriptions of the last attach
    private var attachObservers = CompositeDisposable()

    /**
     * state is read and written through event(stateSource, ...), which ties it to this source.
     * observeStateChanges subscribes here through stateChanged, so each state.copy made in attach
     * reaches the parent layer and drives the national opacity rule.
     */
    private val stateSource = createEventSource<AnimatorInfo>()
    private var state: AnimatorInfo by event(stateSource, AnimatorInfo())

    // defaults
    private val radarObservedLooping = TWCLooping(120, 0, 300, 0)

    // pangea sources
    private val observedSources = mutableListOf<SunRasterSource>()
    /**
     * Raster layers whose times count as this site's observed data; finishedLoadingTimes requires
     * it to be non-empty, and updateUIAndCallback uses it as the observed layer while the site is
     * active.
     */
    private val observedLayers = mutableListOf<Layer>()
    /**
     * Starts as a filter that drops every time. setupLayer installs this rejecting value on the
     * source and only then swaps the field to a pass-through, so the site source shows no times
     * until isActive becomes true and installs the new value.
     */
    private var timeRangeFilter: ((List<DataTime>) -> (List<DataTime>)) =
        { times -> times.filter { false } }

    /**
     * Rejects every time. It is installed on the site source when the site turns inactive, which
     * leaves the local raster with no frames to show.
     */
    private var emptyTimesFilter: ((List<DataTime>) -> (List<DataTime>)) =
        { times -> times.filter { false } }

    /**
     * Scale applied to every sweep-arm style; recomputed by scaleSweepArmLength from zoom, radar
     * range and screen density, and read at each rotation step, so a zoom change appears on the
     * next style update.
     */
    private var currentScale: Double = 1.0

    private val sweepArmOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    /**
     * Seconds for one full 360 degree turn of the sweep arm.
     */
    private var sweepArmSeconds: Long = 10

    /**
     * Switching on starts the arm, lets the site's times through and shows national radar only in
     * FUTURE mode. Switching off hides the arm, empties the site's times and restores the national
     * layer to the user opacity. The casts assume parentLayer is a TWCMapSDKLocalRadarLayer; any
     * other value makes the setter throw.
     */
    internal var isActive: Boolean = false
        set(value) {
            field = value
            if (value) {
                rotateSweepingArm()
                observedSources.firstOrNull()?.filter = timeRangeFilter
                if (nRadar != null) {
                    // In FUTURE mode the timeline is national future frames, so the national layer
                    // keeps the user opacity; in any other mode it is hidden and the site's raster
                    // is what is shown.
                    if ((parentLayer as TWCMapSDKLocalRadarLayer).animationMode == TWCMapSDKAnimationMode.FUTURE)
                        nRadar.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
                    else nRadar.opacity = 0.0
                } else nRadar?.opacity = 0.0

            } else {
                hideSweepingArm()
                observedSources.firstOrNull()?.filter = emptyTimesFilter
                nRadar?.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
            }
        }

    internal val stateChanged: EventSource<AnimatorInfo>
        get() = stateSource

    /**
     * Main-thread scope for configureAnimator. The SupervisorJob keeps one failed job from
     * cancelling the others; clear cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)


    /**
     * Picks the arm bitmap once at construction: a tinted copy of the white drawable when a color
     * string is given, else the drawable of sweepArmImageType, else the white drawable. Its width
     * is the base length used by scaleSweepArmLength.
     */
    private val sweepingArmImage: Bitmap = when {
        !sweepArmImageColor.isNullOrEmpty() -> {
            getTintedBitmap(context, R.drawable.local_radar_sweep_arm_white, sweepArmImageColor)
        }
        sweepArmImageType != null -> BitmapFactory.decodeResource(
            context.resources, sweepArmImageType.resourceId
        )
        else -> BitmapFactory.decodeResource(
            context.resources, R.drawable.local_radar_sweep_arm_white
        )
    }

    /**
     * Returns a recolored copy of the drawable, leaving the decoded original untouched. SRC_IN
     * keeps each pixel's alpha and replaces its color, so a half-transparent white pixel becomes a
     * half-transparent pixel of the tint. A string that Color.parseColor rejects falls back to the
     * dark grey shown below.
     */
    fun getTintedBitmap(context: Context, drawableRes: Int, colorHex: String): Bitmap {
        val original = BitmapFactory.decodeResource(context.resources, drawableRes)
        // fall back to a dark grey when the color can't be parsed
        val colorInt = try {
            Color.parseColor(colorHex)
        } catch (e: IllegalArgumentException) {
            Color.parseColor("#111111")
        }
        // A fresh ARGB_8888 bitmap of the original's size, so the tint keeps the original's
        // transparency.
        val bitmap = Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Tint using paint filter
        val paint = Paint().apply {
            colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(original, 0f, 0f, paint)
        return bitmap
    }

    /**
     * Binds the state to an animator. It drops the previous attach subscriptions, forces a 150 ms
     * play rate, keeps the current dwell rate (150 ms when none is set) and turns sliding off. It
     * then seeds the state from the animator's current time and frame and subscribes to its
     * events. updateUIAndCallback calls it after every applied config, so it must stay safe to
     * call repeatedly.
     */
    internal fun attach(animator: Animator, dateFormat: DateFormat) {
        this.animator = animator
        // Disposing before replacing keeps repeated attach calls from stacking duplicate
        // subscriptions, which would otherwise publish every animator event several times.
        attachObservers.dispose()
        attachObservers = CompositeDisposable()
        // Must follow the reset, because it registers its subscription in the new attachObservers,
        // and it must precede the first state assignment so the seeded state reaches the parent.
        observeStateChanges()
        // static playback rate of 150 millis for local radar
        animator.playRate = TimeSpan(0, 0, 0, 0, 150)
        // keep the current dwell rate, defaulting to 150 millis
        animator.dwellRate = TimeSpan(0, 0, 0, 0, animator.dwellRate?.totalMilliseconds?.toLong() ?: 150)

        // disable sliding
        animator.slidingEnabled = false

        // initialize state
        state = state.copy(
            time = dateFormat.format(animator.time.toEpochMilliseconds()),
            instant = animator.time.toEpochMilliseconds(),
            frameNumber = calculateDisplayFrame(animator.playhead.frame, animator.storyBoard),
            frameCount = animator.length - (animator.storyBoard.getOrNull(1)?.frames ?: 0),
            progress = frameToProgress(animator.playhead.frame, animator.storyBoard),
            source = AnimatorInfoStateSourceType.ATTACH
        )

        // wire animator data back up to the internal state
        // this event takes the updated time and puts it into the current state
        attachObservers += animator.timeChanged.subscribe {
            // A time change updates only time and instant; frame number and progress keep their
            // last values until frameChanged fires.
            state = state.copy(
                time = dateFormat.format(it.time.toEpochMilliseconds()),
                instant = it.time.toEpochMilliseconds(),
                source = AnimatorInfoStateSourceType.TIME_CHANGED
            )
        }
        // Frame changes refresh time from the animator as well as the frame-based values, so time,
        // frameNumber and progress describe the same frame.
        attachObservers += animator.frameChanged.subscribe {
            // takes time/instant and frame number and stores in state
            state = state.copy(
                time = dateFormat.format(animator.time.toEpochMilliseconds()),
                instant = animator.time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(it, animator.storyBoard),
                progress = frameToProgress(it, animator.storyBoard),
                source = AnimatorInfoStateSourceType.FRAME_CHANGED
            )
        }
        // frameCount leaves out the frames of the second span, the gap span in the four-span
        // board. With a one-span board getOrNull(1) is null and nothing is subtracted, so 24
        // frames count as 24.
        attachObservers += animator.playhead.lengthChanged.subscribe {
            state = state.copy(
                frameCount = it - (animator.storyBoard.getOrNull(1)?.frames ?: 0),
                source = AnimatorInfoStateSourceType.LENGTH_CHANGED
            )
        }
        // A null dwell rate leaves rate unchanged; only a concrete value is copied in, in whole
        // milliseconds.
        attachObservers += animator.dwellRateChanged.subscribe {
            it.value?.let {
                state = state.copy(
                    rate = it.inWholeMilliseconds,
                    source = AnimatorInfoStateSourceType.EMPTY
                )
            }
        }
        attachObservers += animator.started.subscribe {
            state = state.copy(
                isPlaying = true,
                source = AnimatorInfoStateSourceType.STARTED
            )
        }
        attachObservers += animator.stopped.subscribe {
            state = state.copy(
                isPlaying = false,
                source = AnimatorInfoStateSourceType.STOPPED
            )
        }

        // state outlives attach calls, so playback that was running when the animator was rebuilt
        // starts again on the new one.
        if (state.isPlaying) {
            animator.play()
        }
    }

    // past frames map to 0..0.5, future frames to 0.5..1
    private fun frameToProgress(frame: Int, storyBoard: List<FrameSpan>): Float {
        // Only the four-span board [past, gap, empty, future] has a progress scale; any other
        // board gives 0. The loop subtracts each span's frames until the frame falls inside one.
        // Example with [24, 0, 0, 10]: frame 1 gives 0, frame 24 gives 23/23/2 = 0.5, frame 25
        // lands in the future span as its first frame and gives 0.5 + 1/10/2 = 0.55, and frame 34
        // gives 1.0.
        if (storyBoard.size != 4) return 0f
        var totalFrames = 0
        storyBoard.forEachIndexed { index, frameSpan ->
            val currFrame = frame - totalFrames
            totalFrames += frameSpan.frames

            // A span with zero frames is only chosen when the frame equals the running total, and
            // an earlier span with frames already claims that frame, so the empty gap spans built
            // here are skipped.
            if (frame <= totalFrames) {
                when (index) {
                    //past
                    0 -> return (currFrame - 1) / (frameSpan.frames - 1.0f).coerceAtLeast(1f) / 2

                    // Frames inside a gap span sit at the midpoint between past and future.
                    1 -> return .5f

                    2 -> return .5f

                    //future
                    3 -> return .5f + currFrame.toFloat() / frameSpan
                        .frames / 2
                }
            }
        }

        // Reached for a frame beyond every span.
        return 0f
    }

    /**
     * Maps an animator frame to the number shown to users, skipping gap frames. Non-four-span
     * boards pass the frame through. With [24, 2, 0, 10], frame 25 falls in the gap and shows as
     * 24, the last past frame, and frame 27 falls in the future span and shows as 27 - 2 = 25.
     * With the zero-frame gap built here, future frames keep their numbers.
     */
    private fun calculateDisplayFrame(frame: Int, storyBoard: List<FrameSpan>): Int {
        if (storyBoard.size != 4) return frame

        var totalFrames = 0

        storyBoard.forEachIndexed { idx, frameSpan ->
            val currFrame = frame - totalFrames

            totalFrames += frameSpan.frames

            if (frame <= totalFrames) {
                when (idx) {
                    //past frames
                    0 -> return frame

                    // frame minus its offset in the gap is the total of the past span, so every
                    // gap frame collapses onto the last past frame.
                    1 -> return frame - currFrame

                    // Subtracting the gap span's frames makes the later spans follow the past
                    // frames with no hole in the numbering.
                    2 -> return frame - storyBoard[1].frames

                    //future frames
                    3 -> return frame - storyBoard[1].frames
                }
            }
        }
        return frame
    }

    /**
     * The viewport is stored first because every later step uses it. The arm starts hidden and is
     * shown only once isActive becomes true or, with no parent layer, when a paused frame change
     * restyles it.
     */
    internal fun init(mapboxViewport: MapboxViewport) {
        this.mapboxViewport = mapboxViewport
        initLocalRadarIconImage()
        initSweepArm()
        // This hidden style uses the currentScale in effect before the next line runs; the next
        // style update picks up the recomputed scale.
        hideSweepingArm()
        scaleSweepArmLength(this.localRadar, mapboxViewport.zoomLevel)
        setZoomObserver()
        handleFrameChange()
    }

    /**
     * Builds the site's SUN raster source and layer plus the two overlay layers, and returns them
     * as pangeaLayers in the order raster, sweep arm, icon. It throws TWCMapException when the SDK
     * is not authenticated or no SUN API key is set. Both the site source and every national
     * source rerun configureAnimator when they change.
     */
    override fun setupLayer(): List<Layer> {
        if (!TWCMapSDK.isAuthenticated()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }
        // The cast assumes optionsHolder keeps a MapOptions under TWCOptions.MapOptions; otherwise
        // this throws ClassCastException before the key check runs.
        val sunApiKey = (TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions).sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        val localRadarSourceId = localRadar.layerId

        // setup the radar SUN data source
        val localRadarSource = SunRasterSource(
            localRadarSourceId,
            "priradSiteRadarRefl",
            sunApiKey,
            TWCMapSDK.httpClient,
            SunRasterSourceOptions().apply {
                id = localRadarSourceId
                // The source keeps times radarObservedLooping.observedMinutes back from now and
                // none ahead; the site shows only observed data, and future frames come from the
                // national layer.
                val observedExtension = TimeSpan(0, 0, radarObservedLooping.observedMinutes.toLong(), 0, 0)
                val futureExtension = TimeSpan(0, 0, 0, 0, 0)
                validity = Validity(observedExtension, futureExtension)
            }
        )

        observedSources.add(localRadarSource)

        // setup a raster layer for the source
        layer = RasterLayer(
            localRadarSource
        )
        layer.slidingEnabled = false

        // This installs the reject-all value; the pass-through assigned on the next line reaches
        // the source only when isActive is set to true.
        localRadarSource.filter = timeRangeFilter

        timeRangeFilter = { list -> list }

        // The local raster starts at the parent's user opacity; the cast assumes parentLayer is
        // already set to a TWCMapSDKLocalRadarLayer.
        layer.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
        timesChangedObserver = localRadarSource.changed.subscribe {
            configureAnimator()
        }

        // National time changes can move the stitched timeline too, so each national source
        // triggers the same reconfiguration.
        nRadar?.pangeaSources?.forEach { source ->
            nationalObservers += source.changed.subscribe {
                configureAnimator()
            }
        }

        //add the layer to a private list
        pangeaLayers.add(layer)
        //add the source to a private list
        pangeaSources.add(localRadarSource)
        observedLayers.add(layer)

        val sweepOverlayLayer = OverlayLayer(sweepArmOverlaySource)
        pangeaLayers.add(sweepOverlayLayer)

        // add 1 static overlay marker per radar
        val radarOverlayLayer = OverlayLayer(radarMarkerOverlaySource)
        // The icon stays fully opaque whatever the user opacity of the raster.
        radarOverlayLayer.opacity = 1.0
        pangeaLayers.add(radarOverlayLayer)

        return pangeaLayers
    }

    /**
     * Adds the site icon marker: the online or offline bitmap is registered in the viewport under
     * localRadar.layerId, and the marker style points at that id. When the chosen icon is null, no
     * marker or image is added.
     */
    private fun initLocalRadarIconImage() {
        val localRadarLocation = GeoPoint(
            localRadar.longitude, localRadar.latitude
        )
        /** APPLY BITMAP ICON to radarImageMarker */
        val localRadarIconBitmap =
            if (localRadar.isOnline) localRadar.onlineIcon else localRadar.offlineIcon
        localRadarIconBitmap?.let {
            val styleOptions = ImageStyleOptions()
                .withSource(localRadar.layerId)
            val style = ImageStyle(styleOptions)
            this.radarImageMarker = ImageMarker(
                localRadarLocation, OverlayOptions().withStyle(style)
            )
            // The marker's feature carries the site data under the key "LocalRadarLayer", so it
            // can be read back from the feature.
            val props = mapOf("LocalRadarLayer" to localRadar)
            val radarFeature = PointFeature(
                localRadarLocation, props
            )

            // update the properties, and pass to the marker right away
            this.radarImageMarker?.feature = radarFeature
            // apply image to the id
            mapboxViewport.images.add(localRadar.layerId, Image(localRadarIconBitmap))
            radarImageMarker?.let { this.radarMarkerOverlaySource.add(it) }
        }
    }

    /**
     * Each zoom recomputes currentScale only; the arm's visible size changes on the next style
     * set, which happens on every rotation step while the arm turns.
     */
    private fun setZoomObserver() {
        zoomObserver = mapboxViewport.zoomed.subscribe {
            scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        }
    }

    /**
     * Each animator frame change hides the arm while the animator plays. When paused and
     * parentLayer is null, it makes the arm visible again at its last rotation and current scale
     * and resumes the rotation.
     */
    private fun handleFrameChange() {
        frameChangedListener = mapboxViewport.animator.frameChanged.subscribe {
            if (mapboxViewport.animator.isPlaying) hideSweepingArm()
            else {
                // Logged at error level on each paused frame change, without a level check.
                Log.e("LocalRadar-FrameChange", true.toString())
                if (parentLayer == null) {
                    val styleOptions = ImageStyleOptions()
                        .withSource(("SweepingArmImage" + localRadar.siteId))
                        .withAnchor(Anchor.BOTTOM_LEFT)
                        .withScale(currentScale)
                        .withRotation((sweepArmMarker?.style as? ImageStyle)?.rotation ?: 0.0)
                        .withOpacity(1.0)
                    val style = ImageStyle(styleOptions)
                    sweepArmMarker?.style = style
                    transition?.resume()
                }
            }
        }
    }

    /**
     * Registers the arm bitmap as "SweepingArmImage" plus siteId and puts one marker at the site,
     * anchored bottom-left so the image turns around the radar point. Every later arm style must
     * use the same image id and anchor.
     */
    private fun initSweepArm() {
        val styleOptions = ImageStyleOptions()
            .withSource(("SweepingArmImage" + localRadar.siteId))
            .withAnchor(Anchor.BOTTOM_LEFT).withScale(currentScale)
        val style = ImageStyle(styleOptions)

        mapboxViewport.images.add(
            "SweepingArmImage" + localRadar.siteId, Image(sweepingArmImage)
        )
        val localRadarLocation = GeoPoint(
            this.localRadar.longitude, this.localRadar.latitude
        )
        this.sweepArmMarker = ImageMarker(
            localRadarLocation, OverlayOptions().withStyle(style)
        )
        sweepArmMarker?.let { this.sweepArmOverlaySource.add(it) }
        // Adds the arm's overlay source to pangeaSources; setupLayer adds the matching overlay
        // layer to pangeaLayers.
        pangeaSources.add(this.sweepArmOverlaySource)
    }

    /**
     * True only when there is at least one observed layer and source and every source has a
     * non-null time list. An empty list counts as loaded; only null marks a source as still
     * loading.
     */
    internal fun finishedLoadingTimes(): Boolean {
        if (observedLayers.isEmpty()) return false // nothing can be ready
        if (observedSources.isEmpty()) return false // nothing can be ready
        observedSources.forEach {
            if (it.currentSequence?.times == null) {
                return false // there is a data sequence but its null (so still loading)
            }
        }
        return true
    }

    /**
     * Clears both list caches on the parent and returns one zero-frame span with no start or
     * current time. Its callback lists are empty, so updateUIAndCallback returns before touching
     * the animator.
     */
    internal fun getEmptyAnimationConfig(): AnimationConfig {
        (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache = emptyList()
        (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache = emptyList()
        return AnimationConfig(
            null,
            null,
            listOf(FrameSpan(0, TimeSpan())),
            emptyList(),
            emptyList()
        )
    }

    /**
     * Joins the site's observed times with the national future times. Local times are cut to the
     * latest 24, at least 5 minutes apart. Future times must fall within the predicted window
     * after currentTime and come strictly after both currentTime and the last collected local
     * time, and are then thinned by the predicted step. The parent's animation mode then picks a
     * past board, a future board or the four-span board.
     */
    internal fun handleLocalRadarAndNationalRadar(currentTime: Instant): AnimationConfig {
        if (!finishedLoadingTimes()) {
            return getEmptyAnimationConfig()
        }

        val list = mutableListOf<Instant>()

        // Times of every observed source are merged before selection; a source without a sequence
        // adds nothing.
        for (source in observedSources) {
            source.currentSequence?.times?.mapNotNull { (it as? DataTimeInstant)?.instant }
                ?.let {
                    list.addAll(it)
                }
        }
        // latest 24 observed entries, at least 5 minutes apart
        val entries = getLatest24EntryForObserved(list)

        // if none, then none to display
        if (entries.isEmpty()) {
            // With no observed times nothing is displayed, even if national future times exist.
            return getEmptyAnimationConfig()
        }
        // map them to millis
        val observedInstants = entries.map {
            it.toEpochMilliseconds()
        }
        val observedDuration = if (entries.isNotEmpty()) {
            TimeSpan(
                entries.last() - entries.first()
            )
        } else TimeSpan()

        val observedFrames = entries.size

        // record the frameCount
        val observedLoopRange = FrameSpan(observedFrames, observedDuration)

        /** FUTURE FRAMES **/
        val nRadarFutureLayer =
            nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isFutureLayer(it.id)
            }?.firstOrNull() as? RasterLayer
        // The national future source is the SunRasterSource behind the first national layer whose
        // id isFutureLayer accepts; when none exists, future entries are empty.
        val nRadarFutureSource = nRadarFutureLayer?.source as? SunRasterSource

        // only look at those within the predicted window
        val futureExtMillis =
            TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes * 60000

        // map them to apply the filters we would need
        val futureEntries = (nRadarFutureSource?.currentSequence?.times ?: emptyList()).mapNotNull {
            (it as? DataTimeInstant)?.instant
        }.filter {
            // dated at or after the current time, within the predicted window
            ((it.toEpochMilliseconds() - currentTime.toEpochMilliseconds() <= futureExtMillis) &&
                    (it.toEpochMilliseconds() - currentTime.toEpochMilliseconds() >= 0))
        }.sorted().let {
            // Drops future times that are not after the last collected local time and after now,
            // so future frames cannot overlap observed frames.
            it.filter {
                if (list.isEmpty()) it > Instant.DISTANT_PAST else {
                    list.lastOrNull()?.let { last ->
                        it > last && it > currentTime
                    } ?: (it > currentTime)
                }
            }
        }
            .let {
                // now filter out any instants that are too close to the previous valid instant
                filteredTimes(
                    it,
                    TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000
                )
            }


        // for when you hover over a segment not enabled
        val futureTimeFilterRange = futureEntries.firstOrNull()?.let {
            // From the first future time onward, unbounded; used as the national future layer's
            // timeRange.
            Pair(it, Instant.DISTANT_FUTURE)
        }

        // display secondary filtered timeline without future frames
        val pastTimeFilterRange = futureEntries.firstOrNull()?.let {
            // subtract 1 millisecond to exclude the boundary instant.
            val pastUntil = it.minus(1.milliseconds)
            // Ends 1 ms before the first future time, so a first future time at 1,000,000 ms gives
            // a past range ending at 999,999 ms, and the two ranges never share an instant.
            Pair(Instant.DISTANT_PAST, pastUntil)
        }

        // map them to millis
        val futureInstants = futureEntries.map {
            it.toEpochMilliseconds()
        }

        // Time covered by the future span from its first to its last instant; a single future time
        // gives a zero span.
        val futureDuration = if (futureEntries.isNotEmpty()) {
            futureEntries.firstOrNull()
                ?.let { first ->
                    futureEntries.lastOrNull()?.let { last ->
                        TimeSpan(last - first)
                    }
                } ?: TimeSpan()
        } else TimeSpan()

        // record the frameCount
        val futureFrames = futureEntries.size
        val futureLoopRange = FrameSpan(futureFrames, futureDuration)


        /** GAP FRAMES **/
        val gapDuration =
            if (entries.isNotEmpty() && futureEntries.isNotEmpty()) {
                // The gap carries the time from the last observed frame to the first future frame
                // but has zero frames, so the animator spends time between them without showing a
                // frame.
                futureEntries.firstOrNull()?.let { firstFuture ->
                    entries.lastOrNull()?.let { lastPast ->
                        TimeSpan(firstFuture - lastPast)
                    }
                } ?: TimeSpan()
            } else {
                TimeSpan()
            }

        // Zero frames keep the gap out of frame counts; frameToProgress and calculateDisplayFrame
        // skip it.
        val gapSpan = FrameSpan(0, gapDuration)

        // the story board and callback frames depend on the animation mode of the parent layer
        var storyBoard: List<FrameSpan> = emptyList()
        var observedForCallback: List<Long> = observedInstants
        var futureForCallback: List<Long> = futureInstants
        var startTime: Instant? = null
        var currTime: Instant? = null

        // A null parent mode, from a missing or different parent type, takes the else branch and
        // needs both observed and future times.
        when ((parentLayer as? TWCMapSDKLocalRadarLayer)?.animationMode) {
            // PAST: one observed span that starts at the first observed time and parks on the
            // last. The caches are written before futureForCallback is cleared, so futureListCache
            // still receives the future times while the returned config carries none.
            TWCMapSDKAnimationMode.PAST -> {
                if (entries.isNotEmpty()) {
                    startTime = entries.firstOrNull()
                    storyBoard = listOf(observedLoopRange)
                    currTime = entries.lastOrNull()

                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache =
                        futureForCallback
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache =
                        observedForCallback
                } else {
                    observedForCallback = emptyList()
                }
                futureForCallback = emptyList()
            }

            // FUTURE: one future span that starts and parks on the first future time.
            // pastListCache receives the observed times before observedForCallback is cleared.
            TWCMapSDKAnimationMode.FUTURE -> {
                if (futureEntries.isNotEmpty()) {
                    startTime = futureEntries.firstOrNull()
                    storyBoard = listOf(futureLoopRange)
                    currTime = futureEntries.firstOrNull()
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache =
                        futureForCallback
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache =
                        observedForCallback
                } else {
                    futureForCallback = emptyList()
                }
                observedForCallback = emptyList()
            }

            else -> {
                // we don't want just an observed instant, just the current should be shown there
                if (entries.isEmpty() || futureEntries.isEmpty()) {
                    // Without both observed and future frames, both lists are emptied, so
                    // updateUIAndCallback leaves the animator untouched.
                    observedForCallback = emptyList()
                    futureForCallback = emptyList()
                } else {
                    // Playback starts at the first observed frame and the playhead parks on the
                    // last observed frame, the one nearest to now.
                    startTime = entries.firstOrNull()
                    currTime = entries.lastOrNull()
                    // Four spans, as on the national timeline: past, zero-frame gap, empty, future.
                    storyBoard = listOf(
                        observedLoopRange, gapSpan, FrameSpan(0, TimeSpan()), futureLoopRange
                    )
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache =
                        futureForCallback
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache =
                        observedForCallback
                }
            }
        }
        return AnimationConfig(
            startTime,
            currTime,
            storyBoard,
            observedForCallback,
            futureForCallback,
            futureTimeFilterRange,
            pastTimeFilterRange
        )
    }

    /**
     * Builds the config from national radar alone. Observed times come from the first national
     * layer that isObservedLayer accepts. A time is kept when it is no more than observedMinutes
     * plus one observed step before currentTime, for example 120 minutes and a 300-second step
     * give 7,500,000 ms. Times later than currentTime also pass that test. Future times follow the
     * same rules as in handleLocalRadarAndNationalRadar.
     */
    internal fun handleNationalRadar(currentTime: Instant): AnimationConfig {
        val observedLayer =
            nRadar?.pangeaLayers?.filter { TWCMapSDKRasterLayer.isObservedLayer(it.id) }
                ?.firstOrNull() as? RasterLayer
        val source = observedLayer?.source as? SunRasterSource

        // observed window plus one observed step
        val obsExtMillis =
            TWCMapSDKRasterLayerType.Radar.looping().observedMinutes * 60000 +
                    TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds * 1000

        // map them to apply the filters we would need
        val mappedEntries = (source?.currentSequence?.times ?: emptyList()).mapNotNull {
            (it as? DataTimeInstant)?.instant
        }

        // only look at those in that past # of minutes cone
        val filteredEntries = mappedEntries.filter {
            (currentTime.toEpochMilliseconds() - it.toEpochMilliseconds() <= obsExtMillis)
        }.sorted()

        // Only an empty observed set ends early; an empty future set still allows the PAST board.
        if (filteredEntries.isEmpty()) {
            return getEmptyAnimationConfig()
        }
        // Thinning by the observed step, e.g. 300 s, drops a time 2 minutes after the last kept
        // one but keeps one 5 minutes after.
        val entries = filteredEntries.let {
            // now filter out any instants that are too close to the previous valid instant
            filteredTimes(
                it,
                TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds * 1000
            )
        }

        // map them to millis
        val observedInstants = entries.map {
            it.toEpochMilliseconds()
        }
        val observedDuration = if (entries.isNotEmpty()) {
            TimeSpan(
                entries.last() - entries.first()
            )
        } else TimeSpan()

        val observedFrames = entries.size

        // record the frameCount
        val observedLoopRange = FrameSpan(observedFrames, observedDuration)

        /** FUTURE FRAMES **/
        val nRadarFutureLayer =
            nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isFutureLayer(it.id)
            }?.firstOrNull() as? RasterLayer
        val nRadarFutureSource = nRadarFutureLayer?.source as? SunRasterSource

        // only look at those within the predicted window
        val futureExtMillis =
            TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes * 60000

        // map them to apply the filters we would need
        val futureEntries = (nRadarFutureSource?.currentSequence?.times ?: emptyList()).mapNotNull {
            (it as? DataTimeInstant)?.instant
        }.filter {
            // dated at or after the current time, within the predicted window
            ((it.toEpochMilliseconds() - currentTime.toEpochMilliseconds() <= futureExtMillis) &&
                    (it.toEpochMilliseconds() - currentTime.toEpochMilliseconds() >= 0))
        }.sorted().let {
            // Future times must come after the last observed time before thinning and after now.
            it.filter {
                if (filteredEntries.isEmpty()) it > Instant.DISTANT_PAST
                else filteredEntries.lastOrNull()?.let { last ->
                    it > last && it > currentTime
                }
                    ?: (it > currentTime)
            }
        }
            .let {
                // now filter out any instants that are too close to the previous valid instant
                filteredTimes(
                    it,
                    TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000
                )
            }

        // for when you hover over a segment not enabled
        val futureTimeFilterRange = futureEntries.firstOrNull()?.let {
            // Same range shapes as in the joined method: future from its first instant on, past up
            // to 1 ms before it.
            Pair(it, Instant.DISTANT_FUTURE)
        }

        // display secondary filtered timeline without future frames
        val pastTimeFilterRange = futureEntries.firstOrNull()?.let {
            // subtract 1 millisecond to exclude the boundary instant.
            Pair(Instant.DISTANT_PAST, it.minus(1.milliseconds))
        }

        // map them to millis
        val futureInstants = futureEntries.map {
            it.toEpochMilliseconds()
        }

        val futureDuration = if (futureEntries.isNotEmpty()) {
            TimeSpan(futureEntries.last() - futureEntries.first())
        } else TimeSpan()

        // record the frameCount
        val futureFrames = futureEntries.size
        val futureLoopRange = FrameSpan(futureFrames, futureDuration)


        /** GAP FRAMES **/
        val gapDuration =
            if (entries.isNotEmpty() && futureEntries.isNotEmpty()) {
                futureEntries.firstOrNull()?.let { firstFuture ->
                    entries.lastOrNull()?.let { lastPast ->
                        TimeSpan(firstFuture - lastPast)
                    }
                } ?: TimeSpan()
            } else {
                TimeSpan()
            }

        val gapSpan = FrameSpan(0, gapDuration)

        // the story board and callback frames depend on the animation mode of the parent layer
        var storyBoard: List<FrameSpan> = emptyList()
        var observedForCallback: List<Long> = observedInstants
        var futureForCallback: List<Long> = futureInstants
        var startTime: Instant? = null
        var currTime: Instant? = null

        // The mode rules match the joined method: PAST keeps observed only, FUTURE keeps future
        // only, and any other mode needs both and builds four spans.
        when ((parentLayer as? TWCMapSDKLocalRadarLayer)?.animationMode) {
            TWCMapSDKAnimationMode.PAST -> {
                if (entries.isNotEmpty()) {
                    startTime = entries.first()
                    storyBoard = listOf(observedLoopRange)
                    currTime = entries.last()

                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache =
                        futureForCallback
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache =
                        observedForCallback
                } else {
                    observedForCallback = emptyList()
                }
                futureForCallback = emptyList()
            }

            TWCMapSDKAnimationMode.FUTURE -> {
                if (futureEntries.isNotEmpty()) {
                    startTime = futureEntries.first()
                    storyBoard = listOf(futureLoopRange)
                    currTime = futureEntries.first()
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache =
                        futureForCallback
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache =
                        observedForCallback
                } else {
                    futureForCallback = emptyList()
                }
                observedForCallback = emptyList()
            }

            else -> {
                // we don't want just an observed instant, just the current should be shown there
                if (entries.isEmpty() || futureEntries.isEmpty()) {
                    observedForCallback = emptyList()
                    futureForCallback = emptyList()
                } else {
                    // Playback starts at the first national observed frame and parks on the last
                    // one.
                    startTime = entries.first()
                    currTime = entries.last()
                    // Four spans are built here, and frameToProgress and calculateDisplayFrame
                    // only work on four, future last. The empty third span adds no frames or time.
                    storyBoard = listOf(
                        observedLoopRange, gapSpan,
                        FrameSpan(
                            0, TimeSpan()
                        ), futureLoopRange
                    )
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache =
                        futureForCallback
                    (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache =
                        observedForCallback
                }
            }
        }
        return AnimationConfig(
            startTime,
            currTime,
            storyBoard,
            observedForCallback,
            futureForCallback,
            futureTimeFilterRange,
            pastTimeFilterRange
        )
    }


    /**
     * Expects ascending instants, as both callers sort first. It keeps the first instant and then
     * each instant at least timeDiffMillis after the last kept one. For times at 0, 2, 5, 6 and 10
     * minutes with a 5-minute step it keeps 0, 5 and 10. A non-empty input always keeps its first
     * instant.
     */
    private fun filteredTimes(entries: List<Instant>, timeDiffMillis: Int): List<Instant> {
        // now filter out any instants that are too close to the previous valid instant
        val result = mutableListOf<Instant>()
        var previousValid: Instant? = null
        entries.forEach { instant ->
            if (instant == entries.first()) {
                result += entries.first()
                previousValid = entries.first()
            } else {
                // The distance is measured to the last kept instant, not the previous input, so a
                // run of close times cannot creep forward one small step at a time.
                val diff =
                    abs((previousValid?.toEpochMilliseconds() ?: 0) - instant.toEpochMilliseconds())
                if (diff >= timeDiffMillis) {
                    result += instant
                    previousValid = instant // Only update reference if we keep this instant
                }
            }
        }

        return result.ifEmpty {
            // if all instants were removed (too aggressive filtering), return the original list
            entries
        }
    }

    /**
     * Walks from the newest time back and keeps a time only when it is at least 300,000 ms (5
     * minutes) older than the last kept one, stopping at 24, then returns them oldest first. Times
     * at minutes 0, 3, 6, 10 and 12 keep 12, 6 and 0. Duplicates differ by 0 and are dropped;
     * empty input gives an empty list.
     */
    private fun getLatest24EntryForObserved(times: List<Instant>): List<Instant> {
        // walk from the latest entry back, keeping at most 24 entries
        val last24 = buildList {
            var prev: Instant? = null
            for (instant in times.sortedDescending()) {
                // keep the entry if it is at least 5 minutes before the previously kept one
                if (prev == null || prev.toEpochMilliseconds() - instant.toEpochMilliseconds() >= 300000L) {
                    add(instant)
                    prev = instant
                }

                // The count check follows the add, so the 24th kept time is included before the
                // loop stops.
                if (size >= 24) {
                    break
                }
            }
        }

        return last24.sorted()
    }

    /**
     * Forwards each new AnimatorInfo to the parent's info and progress holders and then decides
     * the national layer's opacity for that frame. The subscription goes into attachObservers, so
     * the next attach or clear removes it.
     */
    private fun observeStateChanges() {
        attachObservers += stateChanged.subscribe { info: AnimatorInfo ->
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorInfoState?.value = info
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorProgressState?.value = info.progress
            // With "radar" as the active site id the national layer stays at user opacity whatever
            // the frame; otherwise it shows only on future frames and is hidden on observed
            // frames, where the site raster is shown.
            if ((parentLayer as TWCMapSDKLocalRadarLayer).activeRadarSiteId == "radar") {
                nRadar?.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
            } else if (isFuture(info)) {
                nRadar?.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
            } else {
                nRadar?.opacity = 0.0
            }
            val message = "MapAnimation -> TotalFrames[" + info.frameCount + "], CurrentFrame[" + info.frameNumber +
                    "], At[" + info.time + "], HavingProgress[" + info.progress + "], Playing[" + info.isPlaying + "]"
            // The message is built on every state change even when Info logging is off; only the
            // output is gated.
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                Log.i("MapSDKv2", LocalRadarLayer::class.java.simpleName + ": " + message)
            }
        }
    }

    /**
     * Treats the national story board of four spans as future. With three or more spans and a site
     * active, a frame past the past and gap spans is future. With one or two spans, FUTURE mode
     * counts as future only when national radar exists.
     */
    private fun isFuture(info: AnimatorInfo): Boolean {
        if (mapboxViewport.animator.storyBoard.size > 3 && (parentLayer as? TWCMapSDKLocalRadarLayer)?.hasActiveSite != true) {
            return true
        }
        if (mapboxViewport.animator.storyBoard.size > 2) {
            // With a board of [24, 0, 0, 10], frameNumber 25 exceeds 24 + 0 and counts as future,
            // while 24 does not.
            if (info.frameNumber > mapboxViewport.animator.storyBoard[0].frames +
                mapboxViewport.animator.storyBoard[1].frames
            ) {
                return true
            }
        } else if (nRadar != null) {
            // With a one- or two-span board the frame alone can't tell, so FUTURE mode with
            // national radar present decides it.
            if ((parentLayer as TWCMapSDKLocalRadarLayer).animationMode == TWCMapSDKAnimationMode.FUTURE) {
                return true
            }
        }
        return false
    }

    /**
     * Applies a config to the viewport animator. It returns early when both callback lists are
     * empty. Otherwise it sets the layer time ranges, start time and story board, moves the
     * playhead, sends AnimatorData to the parent's callback and calls attach again with the locale
     * time format, so state subscriptions follow the updated animator.
     */
    private fun updateUIAndCallback(animationConfig: AnimationConfig) {

        val animator = mapboxViewport.animator

        // Empty configs, including every getEmptyAnimationConfig result, leave the current
        // timeline in place.
        if (animationConfig.observedForCallback.isEmpty() && animationConfig.futureForCallback.isEmpty()) return

        // if forecasted data, then use future
        val futureLayer =
            nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isFutureLayer(it.id)
            }?.firstOrNull() as? RasterLayer
        // if observed data then use observed
        val shownObservedLayers =
            if (isActive) observedLayers else nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isObservedLayer(it.id)
            }
                ?.filterIsInstance<RasterLayer>()


        // Time ranges are applied only when national radar exists. The observed range goes to the
        // local raster while active and to the first national observed layer otherwise.
        nRadar?.run {
            animationConfig.futureTimeRange?.let {
                futureLayer?.timeRange = ComparableRange<Instant>(it.first, it.second)
            }
            animationConfig.observedTimeRange?.apply {
                (if (shownObservedLayers != null) {
                    shownObservedLayers.firstOrNull() as? RasterLayer
                } else null)?.timeRange =
                    ComparableRange<Instant>(first, second)
            }
        }

        // A null startTime keeps the animator's existing start.
        animationConfig.startTime?.let {
            // stomp on the startTime or it changes every time you seek
            animator.startTime = it
        }
        // and then mutate storyboard first before adding the frames back
        animator.storyBoard = animationConfig.storyBoard

        // The frame is looked up after the story board is replaced, so the index matches the new
        // board; Round.NEAREST picks the closest frame when currTime is not exactly on one.
        animationConfig.currTime?.let {
            animator.findFrame(it, Round.NEAREST).let { frame ->
                animator.playhead.move(frame)
            }
        }
        // AnimatorData takes the future list first and the observed list second.
        val data = AnimatorData(
            animationConfig.futureForCallback,
            animationConfig.observedForCallback
        )
        (parentLayer as? TWCMapSDKLocalRadarLayer)?.callback?.onAnimatorDataCallback(
            data
        )
        // Uses the device's time format, which follows its locale and 12/24-hour setting, for the
        // time strings in the state.
        val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
        this.attach(animator, timeFormat)
    }

    /**
     * Builds a one-span observed timeline from the site's sources alone, using the same latest-24,
     * 5-minute selection. When inactive, still loading or without times it returns the empty
     * config. The future cache is set empty and the past cache to the observed times.
     */
    internal fun handleLocalRadar(): AnimationConfig {
        if (isActive) {
            if (!finishedLoadingTimes()) {
                return getEmptyAnimationConfig()
            }

            val list = mutableListOf<Instant>()

            for (source in observedSources) {
                source.currentSequence?.times?.mapNotNull { (it as? DataTimeInstant)?.instant }
                    ?.let {
                        list.addAll(it)
                    }
            }
            // latest 24 observed entries, at least 5 minutes apart
            val entries = getLatest24EntryForObserved(list)

            // map them to millis
            val observedInstants = entries.map {
                it.toEpochMilliseconds()
            }
            val observedDuration = if (entries.isNotEmpty()) {
                TimeSpan(
                    entries.last() - entries.first()
                )
            } else TimeSpan()

            val observedFrames = entries.size

            // record the frameCount
            val observedLoopRange = FrameSpan(observedFrames, observedDuration)

            val storyBoard: List<FrameSpan>
            val observedForCallback: List<Long>
            val futureForCallback: List<Long>
            val startTime: Instant?
            val currTime: Instant?


            if (entries.isEmpty()) {
                return getEmptyAnimationConfig()
            } else {
                startTime = entries.first()
                currTime = entries.last()

                storyBoard = listOf(observedLoopRange)
                observedForCallback = observedInstants
                futureForCallback = emptyList()

                (parentLayer as? TWCMapSDKLocalRadarLayer)?.futureListCache = futureForCallback
                (parentLayer as? TWCMapSDKLocalRadarLayer)?.pastListCache = observedForCallback
                return AnimationConfig(
                    startTime,
                    currTime,
                    storyBoard,
                    observedForCallback,
                    futureForCallback,
                )
            }
        } else {
            return getEmptyAnimationConfig()
        }
    }

    /**
     * Rebuilds the timeline. It returns at once when this site is inactive while the parent
     * reports an active site. It then picks national-only, local-only, joined or empty by isActive
     * and nRadar, computes on Dispatchers.Default and applies the result back on Main through
     * updateUIAndCallback.
     */
    internal fun configureAnimator() {
        if (!isActive && (parentLayer as? TWCMapSDKLocalRadarLayer)?.hasActiveSite == true) return
        scope.launch {
            mapboxViewport.animator.slidingEnabled = false
            // The time is read once on Main so every filter in the chosen handler compares against
            // the same instant.
            val now = currentTime
            val animationConfig = withContext(Dispatchers.Default) {
                // can handle if just local or national, or stitch the two together
                if (!isActive && nRadar != null)
                    handleNationalRadar(now)
                else if (isActive && nRadar == null)
                    handleLocalRadar()
                else if (isActive && nRadar != null)
                    handleLocalRadarAndNationalRadar(now)
                else
                    getEmptyAnimationConfig()
            }
            // Runs on Main after withContext returns; if clear has cancelled the scope by then,
            // the job ends without applying the config.
            updateUIAndCallback(animationConfig)
        }
    }

    /**
     * Starts or resumes the arm rotation. An existing transition is resumed only if it is not
     * already playing, so repeated calls never create a second animation. A new transition turns
     * from 0 to 360 degrees over sweepArmSeconds and loops.
     */
    internal fun rotateSweepingArm() {
        val sweepArmStyleOptions = ImageStyleOptions()
            .withSource(("SweepingArmImage" + localRadar.siteId))
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)

        if (transition != null) {
            if (transition?.isPlaying != true) {
                transition?.resume()
            }
            return
        } else {
            val keyFrames = listOf(
                KeyFrame(TimeSpan(0, 0, 0, sweepArmSeconds, 0), 360.0)
            )
            // Each tick restyles the marker with the new angle, the latest currentScale and full
            // opacity, so zoom changes and a prior hidden style are replaced on the next step.
            val rotationTransition = DoubleTransition(
                0.0,
                keyFrames,
                false,
                null
            ) { value: Double ->
                val newStyle = ImageStyle(
                    sweepArmStyleOptions
                        .withRotation(value)
                        .withScale(currentScale)
                        .withOpacity(1.0)
                )
                sweepArmMarker?.style = newStyle
            }
            transition = rotationTransition
            transition?.setLoopingEnabled(true)
            transition?.start()
        }
    }

    /**
     * Stops the rotation and sets opacity 0 with the marker's current rotation and scale, so the
     * arm vanishes in place. rotateSweepingArm or a paused frame change makes it visible again.
     */
    private fun hideSweepingArm() {
        transition?.stop()
        val sweepArmStyleOptions = ImageStyleOptions()
            .withSource(("SweepingArmImage" + localRadar.siteId))
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)
            .withRotation((sweepArmMarker?.style as? ImageStyle)?.rotation ?: 0.0)
            .withOpacity(0.0)
        val newStyle = ImageStyle(
            sweepArmStyleOptions
        )
        sweepArmMarker?.style = newStyle
    }


    // scale the sweep arm
    internal fun scaleSweepArmLength(localRadar: LocalRadarData, zoom: Double) {
        // Sets currentScale so the arm image spans the radar's range on screen at the given zoom.
        // The site and a point rangeOverGround kilometres away are projected to pixels, and their
        // distance is the radius. It changes only currentScale; the marker picks it up on its next
        // style set.
        val localRadarLocation = GeoPoint(
            localRadar.longitude, localRadar.latitude
        )
        // width of the sweep arm image in pixels
        val widthOfSweepingArm = sweepingArmImage.width.toDouble()
        //We need projection in order to convert from geo to screen coordinates
        val projection = MercatorProjection
        // we need the center coordinates in screen coordinates
        val originScreen: Point = projection.convertToPixel(localRadarLocation, zoom)
        //we have to calculate the local radar range to projected screen coordinates as well
        val destScreen: Point = projection.convertToPixel(
            localRadarLocation.calculateDestination(
                0.0, fromKilometers(localRadar.rangeOverGround)
            ), zoom
        )
        // Scale is radius times density over image width; a 200 px radius at density 2 with a 400
        // px wide image gives 1.0.
        val displayDensity = context.resources.displayMetrics.density
        // Then we get the radar range in pixels
        val radarPixelRadius = hypot(
            originScreen.x - destScreen.x, originScreen.y - destScreen.y
        )
        // then we scale it by a ratio of the radar width by the pixels and by the density
        currentScale = (radarPixelRadius * displayDensity) / (widthOfSweepingArm)
    }

    /**
     * Cancels the scope and disposes the zoom, frame, times, national and attach observers. A
     * failure while cancelling is logged rather than thrown.
     */
    override fun clear() {
        try {
            // Cancelling first stops any configureAnimator job that has not yet applied its
            // config.
            scope.cancel()
        } catch (e: Throwable) {
            Log.e("MapSDKv2", "error cancelling scope: ${e.message}")
        }
        // After these, zoom, frame, time and national changes no longer reach this layer, and the
        // last attach subscriptions no longer update the parent.
        zoomObserver?.dispose()
        frameChangedListener?.dispose()
        timesChangedObserver?.dispose()
        nationalObservers.dispose()
        attachObservers.dispose()
    }


}
