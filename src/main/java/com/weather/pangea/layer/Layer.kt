package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.core.becameFalse
import com.weather.pangea.core.becameTrue
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.merge
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.map.MapViewport
import com.weather.pangea.time.FrameChangingEvent
import com.weather.pangea.time.TimeChangedEvent
import com.weather.pangea.time.getCurrentTime
import com.weather.pangea.transition.Transition
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Instant

/**
 * Base class for any layer.
 *
 * @param id The unique ID
 * @param initialOpacity The opacity of the layer when it is initially created
 * @param zoomRange The initial zoom range of the layer
 * @param timeRange The initial time range of the layer. Its start cannot be after its end.
 * @param initialSlidingEnabled Whether the time range of the layer initially moves with the current time
 * @param isAnimate Whether this layer can animate
 * @param initialFadeIn The initial map zoom level range whose start can raise the lower bound of the zoom range.
 * @param initialFadeOut The initial map zoom level range whose end can lower the upper bound of the zoom range.
 * If initialFadeIn is not provided then the start of the zoom range is the lower bound. Similarly, if initialFadeOut is
 * not provided, then the end of the zoom range is the upper bound.
 * @param slot The position of the layer relative to the base map.
 */
public abstract class Layer(
    override val id: String,
    initialOpacity: Double,
    zoomRange: DoubleRange,
    timeRange: ComparableRange<Instant>,
    initialSlidingEnabled: Boolean,
    public val isAnimate: Boolean,
    initialFadeIn: DoubleRange?,
    initialFadeOut: DoubleRange?,
    slot: LayerSlot
) : Identifiable, Activatable {

    public companion object {

        /**
         * The default map zoom range applied to layers
         */
        @Suppress("unused")
        public val DEFAULT_ZOOM_RANGE: DoubleRange = DoubleRange(0.0, 25.0)

        private val OPACITY_RANGE = DoubleRange(0.0, 1.0)

        @Suppress("unused")
        public val DEFAULT_TIME_RANGE: ComparableRange<Instant> =
            ComparableRange(Instant.DISTANT_PAST, Instant.DISTANT_FUTURE)
    }

    /**
     * Creates a layer without fade ranges in the [LayerSlot.TOP] slot.
     */
    protected constructor(
        id: String,
        initialOpacity: Double,
        zoomRange: DoubleRange,
        timeRange: ComparableRange<Instant>,
        initialSlidingEnabled: Boolean,
        isAnimate: Boolean
    ) : this(
        id,
        initialOpacity,
        zoomRange,
        timeRange,
        initialSlidingEnabled,
        isAnimate,
        null,
        null,
        LayerSlot.TOP
    )

    private val opacitySource = createEventSource<Double>()

    /**
     * The opacity of the layer.  This can be changed at any time.
     */
    public var opacity: Double by event(opacitySource, initialOpacity) {
        // Values outside the inclusive 0.0 to 1.0 range throw, and the rejected value is never
        // stored.
        require(OPACITY_RANGE.contains(it)) {
            "Invalid opacity, $it, value must be in range $OPACITY_RANGE"
        }
    }

    private val hidingSource = createEventSource<Unit>()
    private val hiddenSource = createEventSource<Unit>()
    private val showingSource = createEventSource<Unit>()
    private val showing: EventSource<Unit> = showingSource
    private val shownSource = createEventSource<Unit>()
    private val visibilityProgressSource = createEventSource<Double>()
    /**
     * This starts at 1.0, so before any transition the effective opacity equals the plain opacity.
     */
    private var visibilityProgress: Double by event(visibilityProgressSource, 1.0)
    private val effectiveOpacitySource = createEventSource<Double>()

    /**
     * The actual opacity of the layer that should currently be in effect
     */
    public var effectiveOpacity: Double by event(effectiveOpacitySource, initialOpacity * visibilityProgress)
        private set

    private val zoomRangeSource = createEventSource<DoubleRange>()

    /**
     * The zoom range that the layer should be used
     */
    public var zoomRange: DoubleRange by event(zoomRangeSource, zoomRange)
        private set

    private var effectiveZoomRange: DoubleRange = zoomRange

    private val isRegionInRangeSource = createEventSource<Boolean>()

    /**
     * Whether the current zoom level of the map is in the layer's region range
     */
    protected var isRegionInRange: Boolean by event(isRegionInRangeSource, false)
        private set

    private val timeRangeSource = createEventSource<ComparableRange<Instant>>()
    private var _timeRange: ComparableRange<Instant> = timeRange

    /**
     * The range of times that this layer should be used
     */
    public var timeRange: ComparableRange<Instant>
        get() = _timeRange
        set(value) {
            if (value != _timeRange) {
                // The check runs only after the equality test, so assigning the current range
                // again never throws and fires no event.
                require(!value.isEmpty()) { "$value is invalid for timeRange.  Start cannot be after end." }
                _timeRange = value
                // Times are recomputed only if visibility flipped or a frame is being preloaded.
                // An update follows only when one of the display or preload times actually moved.
                if (applyVisibility() || isPreloading) {
                    if (applyTimes()) {
                        update()
                    }
                }
                // The event fires last, so subscribers see the new range together with the
                // visibility and times derived from it.
                timeRangeSource.trigger(value)
            }
        }

    private val slidingEnabledSource = createEventSource<Boolean>()

    /**
     * Specifies whether time range of this layer will move with the current time.
     */
    public var slidingEnabled: Boolean by event(slidingEnabledSource, initialSlidingEnabled)

    private val loadingSource = createEventSource<Boolean>()

    /**
     * Indicates if the layer is currently loading
     */
    public var isLoading: Boolean by event(loadingSource, false)
        private set

    public val loading: EventSource<Unit>
        get() = loadingSource.becameTrue()

    public val loaded: EventSource<Unit>
        get() = loadingSource.becameFalse()

    private val isVisibleSource = createEventSource<Boolean>()

    /**
     * Whether or not this layer should be visible on the map
     */
    public var isVisible: Boolean by event(isVisibleSource, false)
        private set

    public val isVisibleChanged: EventSource<Boolean>
        get() = isVisibleSource

    /**
     * Starts at the current time, so a non-animating, non-sliding layer has a display time even
     * before it is first visible.
     */
    private var lastValidDisplayTime: Instant? = getCurrentTime()

    private val activeSource = createEventSource<Boolean>()

    /**
     * Whether or not this layer should be active on the map
     */
    public var isActive: Boolean by event(activeSource, false)
        private set

    private val fadeInSource = createEventSource<DoubleRange?>()

    /**
     * The map zoom level range whose start can raise the lower bound of the zoom range. If null, the start of
     * [zoomRange] is the lower bound.
     */
    public var fadeIn: DoubleRange? by optionalEvent(fadeInSource, initialFadeIn) {
        require(it == null || !it.isEmpty())
    }
        private set

    private val fadeOutSource = createEventSource<DoubleRange?>()

    /**
     * The map zoom level range whose end can lower the upper bound of the zoom range. If null, the end of
     * [zoomRange] is the upper bound.
     */
    public var fadeOut: DoubleRange? by optionalEvent(fadeOutSource, initialFadeOut) {
        require(it == null || !it.isEmpty())
    }
        private set

    private val slotSource = createEventSource<LayerSlot>()

    /**
     * The position of the layer relative to the base map.
     */
    public var slot: LayerSlot by event(slotSource, slot)
        internal set

    private val failureSource = createEventSource<LayerFailure?>()

    /**
     * A [LayerFailure] that was reported by the layer, or null when there is currently no failure.
     */
    public var failure: LayerFailure? by optionalEvent(failureSource, null)
        private set

    private val refreshedSource = createEventSource<Unit>()

    private val updateDisposable = CompositeDisposable()

    // Replacing the prefetch subscription disposes the previous one
    private var prefetchDisposable: Disposable = EmptyDisposable
        set(value) {
            // The old subscription is disposed before it is replaced, so at most one pending
            // prefetch subscription exists.
            field.dispose()
            field = value
        }

    protected var displayTime: Instant? = null
        private set
    private var displayEndTime: Instant? = null
    protected var preloadTime: Instant? = null
        private set
    private var preloadEndTime: Instant? = null
    protected var prefetchTime: Instant? = null
        private set
    private var prefetchEndTime: Instant? = null

    final override var isDisposed: Boolean = false
        private set

    /**
     * The map that this layer was added to
     */
    public var map: MapViewport? = null
        private set

    private var pendingFrameChange: FrameChangingEvent? = null
    private var visibilityTransition: Transition? = null

    init {
        val severity = Severity.Debug
        val config = PangeaLogConfig
        if (config.minSeverity <= severity) {
            val message = "Layer ${this.id} created"
            val tag = "${config.tag}: Layer"
            for (writer in config.logWriterList) {
                writer.log(severity, message, tag, null)
            }
        }
        require(!timeRange.isEmpty()) {
            "$timeRange is invalid for timeRange.  Start cannot be after end."
        }

        // Effective opacity is opacity times visibility progress, e.g. 0.6 * 0.5 = 0.3. It is
        // recomputed when either one changes, and disposing updateDisposable stops this.
        updateDisposable += opacityChanged.merge(visibilityProgressSource)
            .subscribe {
                effectiveOpacity = opacity * visibilityProgress
            }
    }

    override fun activate() {
        val severity = Severity.Debug
        val config = PangeaLogConfig
        if (config.minSeverity <= severity) {
            val message = "Layer $id activated"
            val tag = "${config.tag}: Layer"
            for (writer in config.logWriterList) {
                writer.log(severity, message, tag, null)
            }
        }
        isActive = true
    }

    protected fun applyVisibility(): Boolean {
        val wasVisible = isVisible
        // All three conditions must hold: effective opacity above zero, map zoom inside the
        // effective zoom range, and the animator time allowed by timeRange.
        isVisible = effectiveOpacity > 0.0 && isRegionInRange &&
                timeRange.isTimeAllowed(map!!.animator.time)
        if (wasVisible != isVisible) {
            val severity = Severity.Debug
            val config = PangeaLogConfig
            if (config.minSeverity <= severity) {
                val message = "$id: layer visibility changed to $isVisible, opacity = $effectiveOpacity, in" +
                        "Region: $isRegionInRange and inTimeRange: ${map?.let {
                            timeRange.isTimeAllowed(
                                it.animator.time
                            )
                        }}"
                val tag = "${config.tag}: Layer"
                for (writer in config.logWriterList) {
                    writer.log(severity, message, tag, null)
                }
            }
        }
        // Returns true only when visibility flipped. Callers use this to decide whether times must
        // be reapplied.
        return wasVisible != isVisible
    }

    override fun deactivate() {
        val severity = Severity.Debug
        val config = PangeaLogConfig
        if (config.minSeverity <= severity) {
            val message = "Layer $id deactivate"
            val tag = "${config.tag}: Layer"
            for (writer in config.logWriterList) {
                writer.log(severity, message, tag, null)
            }
        }
        isActive = false
    }

    override fun dispose() {
        val severity = Severity.Debug
        val config = PangeaLogConfig
        if (config.minSeverity <= severity) {
            val message = "Layer $id disposed"
            val tag = "${config.tag}: Layer"
            for (writer in config.logWriterList) {
                writer.log(severity, message, tag, null)
            }
        }
        // Deactivation runs while activeSource is still open, so subscribers still receive the
        // change to false before the sources complete.
        deactivate()
        visibilityTransition?.dispose()
        updateDisposable.dispose()
        isDisposed = true
        isActive = false
        loadingSource.complete()
        opacitySource.complete()
        effectiveOpacitySource.complete()
        visibilityProgressSource.complete()
        hidingSource.complete()
        hiddenSource.complete()
        showingSource.complete()
        shownSource.complete()
        isRegionInRangeSource.complete()
        zoomRangeSource.complete()
        timeRangeSource.complete()
        slidingEnabledSource.complete()
        isVisibleSource.complete()
        activeSource.complete()
        fadeInSource.complete()
        fadeOutSource.complete()
        slotSource.complete()
        refreshedSource.complete()
        // Runs after every source is completed, so subclass cleanup in removeFromMap emits no
        // events from this class.
        removeFromMap()
    }

    /**
     * Triggered when the layer opacity is changed
     */
    public val opacityChanged: EventSource<Double>
        get() = opacitySource

    /**
     * Triggered when the effective layer opacity changes
     */
    public val effectiveOpacityChanged: EventSource<Double>
        get() = effectiveOpacitySource

    /**
     * Triggered when the layer's [zoomRange] is changed
     */
    public val zoomRangeChanged: EventSource<DoubleRange>
        get() = zoomRangeSource

    /**
     * Triggered when the layer's [fadeIn] is changed
     */
    public val fadeInChanged: EventSource<DoubleRange?>
        get() = fadeInSource

    /**
     * Triggered when the layer's [fadeOut] is changed
     */
    public val fadeOutChanged: EventSource<DoubleRange?>
        get() = fadeOutSource

    /**
     * Triggered when the layer's [slot] is changed
     */
    public val slotChanged: EventSource<LayerSlot>
        get() = slotSource

    /**
     * Whether a frame change is pending for this layer
     */
    protected val isPreloading: Boolean
        get() = pendingFrameChange != null

    private fun updateEffectiveZoomRange() {
        // fadeIn can only raise the lower bound and fadeOut can only lower the upper one. For
        // example, zoom 3..20 with fadeIn 5..8 and fadeOut 10..15 gives 5..15, while fadeIn 1..2
        // leaves the start at 3.
        val start = fadeIn?.let { max(it.first, zoomRange.first) } ?: zoomRange.first
        val end = fadeOut?.let { min(it.last, zoomRange.last) }
            ?: zoomRange.last
        effectiveZoomRange = DoubleRange(start, end)
        updateIsRegionInRange()
    }

    protected fun updateIsRegionInRange() {
        // With no map attached the layer is never in range.
        isRegionInRange = map?.let { effectiveZoomRange.contains(it.zoomLevel) } == true
    }

    protected open fun onMoved() {
        updateIsRegionInRange()
        if (applyVisibility()) {
            applyTimes()
        }
        // Passing true re-requests the prefetch on every move whenever a prefetch time was already
        // known.
        update(true)
    }

    protected fun applyTimes(): Boolean {
        val prevDisplayTime = displayTime
        val prevDisplayEndTime = displayEndTime
        val prevPreloadTime = preloadTime
        val prevPreloadEndTime = preloadEndTime
        applyDisplayTime()
        applyPreloadTime()
        // Prefetch times are not part of this result; update compares them on its own.
        return prevDisplayTime != displayTime ||
                prevDisplayEndTime != displayEndTime ||
                prevPreloadTime != preloadTime ||
                prevPreloadEndTime != preloadEndTime
    }

    private fun applyDisplayTime() {
        // A hidden layer has no display time. A non-animating layer uses its last valid time, or
        // the wall clock when sliding. An animating layer follows the animator.
        displayTime = if (isVisible) {
            when {
                !isAnimate -> {
                    when {
                        !slidingEnabled -> {
                            lastValidDisplayTime
                        }
                        else -> {
                            getCurrentTime()
                        }
                    }
                }
                else -> {
                    map?.animator?.time
                }
            }
        } else null

        // Null results are not remembered, so a layer that becomes visible again resumes from its
        // last real display time.
        if(displayTime != null) {
            lastValidDisplayTime = displayTime
        }

        // Only animating layers get an end time, taken from the animator's current frame.
        displayEndTime = displayTime?.takeIf { isAnimate }?.let {
            map?.animator?.currentFrameRange?.endInclusive
        }
    }

    private fun applyPreloadTime() {
        val frame = pendingFrameChange
        if (frame == null) {
            preloadTime = null
            preloadEndTime = null
            return
        }

        // Preloading skips the current-time check used for visibility. The pending frame's own
        // time is tested against the range, slid by the frame's slide amount when sliding is
        // enabled.
        preloadTime = frame
            .takeIf { effectiveOpacity > 0.0 && isRegionInRange }
            ?.takeIf {
                val timeRange = if (slidingEnabled) timeRange.slide(frame.slideAmount) else timeRange
                timeRange.isTimeAllowed(frame.time)
            }
            ?.let {
                // The end time is set as a side effect here, and cleared in the fallback branch,
                // so both values are always set or cleared together.
                preloadEndTime = frame.frameRange.endInclusive
                frame.time
            } ?: run {
            preloadEndTime = null
            null
        }
    }

    private fun applyPrefetchTime(): Boolean {
        val prevPrefetchTime = prefetchTime
        val prevPrefetchEndTime = prefetchEndTime

        // No prefetch is computed while a frame is preloading, while loading, or at zero effective
        // opacity.
        val nextFrame = if (isRegionInRange &&
            !isPreloading &&
            !isLoading &&
            effectiveOpacity != 0.0
        ) {
            map?.animator?.findNextFrame()?.let {
                val timeRange = if (slidingEnabled) timeRange.slide(it.slideAmount) else timeRange
                if (timeRange.isTimeAllowed(it.time)) it else null
            }
        } else {
            null
        }

        prefetchTime = nextFrame?.time
        prefetchEndTime = nextFrame?.frameRange?.endInclusive

        return prevPrefetchTime != prefetchTime ||
            prevPrefetchEndTime != prefetchEndTime
    }

    protected open fun onTimeChanged(event: TimeChangedEvent) {
        // The preloading state is captured before the pending frame is cleared, so a finished
        // frame change still forces an update even if no time changed.
        val isPreloading = isPreloading
        pendingFrameChange = null
        val timeRangeUpdated = if (slidingEnabled) {
            val prevTimeRange = _timeRange
            // The backing field is written directly, skipping the setter's non-empty check and its
            // immediate event. The event is fired below, after times are applied.
            _timeRange = timeRange.slide(event.slideAmount)
            prevTimeRange != _timeRange
        } else {
            false
        }
        // Visibility is re-evaluated only for finite ranges, since an infinite range admits every
        // time.
        if (!timeRange.isInfinite()) {
            applyVisibility()
        }
        if (applyTimes() || isPreloading) {
            update()
        }
        if (timeRangeUpdated) {
            timeRangeSource.trigger(_timeRange)
        }
    }

    protected open fun removeFromMap() {
        map = null
    }

    public open fun onFrameChanging(
        map: MapViewport,
        event: FrameChangingEvent
    ) {
        // Non-animating layers ignore frame changes, so they never enter the preloading state.
        if (isAnimate) {
            pendingFrameChange = event
            applyTimes()
            update()
        }
    }

    internal fun addToMap(map: MapViewport) {
        attach(map)
    }

    /**
     * Called when the layer is added to the map
     */
    protected open fun attach(map: MapViewport) {
        this.map = map
        updateDisposable += map.animator.timeChanged.subscribe {
            onTimeChanged(it)
        }
        if (isAnimate) {
            updateDisposable += map.animator.frameChangeAborted.subscribe {
                // An aborted frame change drops the pending preload and recomputes times without
                // it.
                if (isPreloading) {
                    pendingFrameChange = null
                    applyTimes()
                    update()
                }
            }
        }
        // Computed before subscribing, so region checks are correct before the first zoom or
        // opacity event.
        updateEffectiveZoomRange()
        // Effective opacity changes are included because visibility depends on opacity being above
        // zero.
        updateDisposable += zoomRangeChanged.merge(
            effectiveOpacityChanged,
            fadeInChanged,
            fadeOutChanged
        ).subscribe {
            updateEffectiveZoomRange()

            if (applyVisibility()) {
                applyTimes()
                update()
            }
        }
        updateDisposable += map.moved.subscribe {
            onMoved()
        }
        // Initial visibility and times are applied once on attach, since no event may fire until
        // the map moves or time changes.
        applyVisibility()
        if (applyTimes()) {
            update()
        }
    }

    /**
     * Core method for updating a layer.  Override [doUpdate] and [prefetch] to provide the correct logic
     * for the layer.
     * @param prefetchRequested If true, prefetch the next frame whenever one was already known before this call,
     * even if it did not change
     */
    protected fun update(prefetchRequested: Boolean = false) {
        // Disposes any subscription still waiting for the previous load to finish.
        prefetchDisposable = EmptyDisposable
        doUpdate()
        val hadPrefetch = prefetchRequested && prefetchTime != null
        if (isAnimate && (applyPrefetchTime() || hadPrefetch)) {
            prefetch()
        }
        // While loading, applyPrefetchTime yields nothing. When the animator is playing, the
        // prefetch is retried once on the first loaded event.
        if (isLoading && !isPreloading) {
            if (map?.animator?.isPlaying == true) {
                prefetchDisposable = loaded.first().subscribe {
                    if (isAnimate && applyPrefetchTime()) {
                        prefetch()
                    }
                }
            }
        }
    }

    /**
     * Override to update the content of the layer.
     */
    protected open fun doUpdate() {
        // Nothing to update in the base layer
    }

    /**
     * An instance of an adapter that this layer can be used with
     */
    public abstract val adapter: LayerAdapter?

    /**
     * Called when the layer wants to prefetch a frame.
     */
    protected open fun prefetch() {
        // Nothing to prefetch in the base layer
    }

    /**
     * Reapplies the display time for layers that don't animate.
     */
    protected fun resetDisplayTime() {
        // Animating layers take their times from the animator, so only non-animating layers are
        // reapplied here.
        if (!isAnimate) {
            applyTimes()
        }
    }

    protected fun setLoadingState(loadingState: Boolean) {
        isLoading = loadingState
    }

    /**
     * Indicates that this layer has failed to load.
     * If a failure already exists for the specified request, update the retry count; otherwise create a failure.
     */
    protected fun markFailure(requestToken: Any) {
        // A repeat failure for an equal request token increments retryCount and refreshes the
        // timestamp. A different token, or no prior failure, starts a new failure at retryCount 0.
        failure = failure?.let {
            if (it.requestToken == requestToken) {
                it.copy(
                    retryCount = it.retryCount + 1,
                    timeStamp = getCurrentTime()
                )
            } else {
                LayerFailure(
                    requestToken = requestToken,
                    retryCount = 0,
                    timeStamp = getCurrentTime()
                )
            }
        } ?: LayerFailure(
            requestToken = requestToken,
            retryCount = 0,
            timeStamp = getCurrentTime()
        )
    }

    /**
     * Clears the layer's current failure.
     * If there is no current failure, do nothing.
     */
    protected fun clearFailure() {
        failure = null
    }
}
