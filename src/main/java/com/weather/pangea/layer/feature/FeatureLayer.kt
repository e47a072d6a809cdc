/*
 * Fetches a feature source's data and processes it for display. A source change or layer update
 * goes through PushLayerSupport and the Delegate, whose render stores the fetched features and
 * hands them to the FeatureProcessPipeline. The pipeline processes them for the map region and
 * calls displayFeatures, which styles them into ShapeLayer overlays. Moving the map or replacing
 * the filterer only reprocesses the held features, with no new fetch. Pipeline and support share
 * one scope, which is cancelled last in dispose.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.nextId
import com.weather.pangea.layer.PushLayerSupport
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.feature.FeatureSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A layer showing the features of its [source] (active while the layer is): fetched for the map's bounds and
 * time, then filtered, sorted and styled into overlays.
 */
class FeatureLayer(
    val source: FeatureSource,
    options: FeatureLayerOptions
) : ShapeLayer(
    options.id ?: nextId("feature-layer"),
    options.opacity,
    options.zoomRange,
    options.timeRange,
    options.slidingEnabled,
    options.isAnimate,
    options.fadeIn,
    options.fadeOut,
    options.slot
) {
    private val featureStyler = options.featureStyler
    /**
     * Unlike the other steps, this one can be replaced through setFeatureFilterer.
     */
    private var featureFilterer = options.featureFilterer
    private val featureComparator = options.featureComparator
    private val featureDeclutterer = options.featureDeclutterer
    private val clusterStyler = options.clusterStyler
    private val clusterSplitZoomLevel = options.clusterMaximumZoomLevel
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + options.coroutineContext)
    /**
     * The last fetched features; a set, so duplicates in the result collapse.
     */
    private var features: Set<PangeaFeature> = emptySet()
    /**
     * Uses Dispatchers.Default for background work when the options give no context, and delivers
     * results to displayFeatures.
     */
    private val pipeline = FeatureProcessPipeline(
        scope,
        BACKGROUND_THRESHOLD,
        options.backgroundContext ?: Dispatchers.Default,
        id,
        ::displayFeatures
    )
    /**
     * A null token means loading succeeded and clears the layer's failure; any other token marks
     * one.
     */
    private val support = PushLayerSupport(Delegate(options), scope) { token ->
        if (token == null) clearFailure() else markFailure(token)
    }
    private val sourceDisposable = source.changed.subscribe { update() }

    /**
     * Replaces the filterer and filters the current features again.
     */
    fun setFeatureFilterer(filterer: FeatureFilterer?) {
        featureFilterer = filterer
        // Only reprocesses the held features; while the layer is off a map, nothing runs until the
        // next process call.
        map?.let { process(it.region) }
    }

    override fun activate() {
        // The source is activated before the layer and before update(), so the fetch starts
        // against an active source.
        source.activate()
        super.activate()
        update()
    }

    override fun deactivate() {
        // Stops the support first and then the source, the reverse of activate's order.
        support.deactivate()
        source.deactivate()
        super.deactivate()
    }

    override fun doUpdate() {
        // Does nothing while the layer is not on a map.
        map?.let(support::doUpdate)
    }

    override fun prefetch() {
        map?.let(support::prefetch)
    }

    override fun onMoved() {
        super.onMoved()
        // Reprocesses the held features for the new region without a new fetch.
        map?.let { process(it.region) }
    }

    override fun dispose() {
        // Unsubscribes from the source before the layer is torn down, and the scope is cancelled
        // last so pipeline and support coroutines stop.
        sourceDisposable.dispose()
        super.dispose()
        scope.cancel()
    }

    private fun process(region: MapRegion) =
        pipeline.filter(features, region, featureFilterer, featureComparator, featureDeclutterer, null, clusterSplitZoomLevel)

    private fun displayFeatures(features: Collection<PangeaFeature>, clusters: Set<VisualizableCluster>) {
        showOverlays(
            features.flatMap { feature -> featureStyler?.style(feature).orEmpty().onEach { it.feature = feature } } +
                clusters.flatMap { clusterStyler?.style(it).orEmpty() }
        )
    }

    private inner class Delegate(options: FeatureLayerOptions) : AbstractPushFeatureDelegate(source, this@FeatureLayer) {
        override val dedupingEnabled = options.dedupingEnabled
        override val blendingEnabled = options.blendingEnabled
        override val downSampleFactor = options.downSampleFactor
        override val id get() = this@FeatureLayer.id
        override val tag = "FeatureLayer"
        override val isPreloading get() = this@FeatureLayer.isPreloading
        override var loading: Boolean
            get() = isLoading
            set(value) = setLoadingState(value)
        override val displayTime get() = this@FeatureLayer.displayTime
        override val preloadTime get() = this@FeatureLayer.preloadTime
        override val prefetchTime get() = this@FeatureLayer.prefetchTime

        override fun render(result: Any?, viewport: MapViewport) {
            // Anything that is not a collection, null included, clears the features, and elements
            // that are not features are dropped.
            features = (result as? Collection<*>)?.filterIsInstance<PangeaFeature>()?.toSet().orEmpty()
            process(viewport.region)
        }

        /**
         * Every progress is rendered, including partial and failed ones.
         */
        override fun shouldRender(progress: FetchProgress<*>) = true

        /**
         * Gives text such as "12 features, pending: true, failed: false"; a result that is not a
         * collection counts as 0.
         */
        override fun describeProgress(progress: FetchProgress<*>) =
            "${(progress.result as? Collection<*>)?.size ?: 0} features, pending: ${progress.isPending}, failed: ${progress.failed}"
    }

    private companion object {
        /**
         * Feature counts from which filtering runs in the background.
         */
        const val BACKGROUND_THRESHOLD = 500
    }
}
