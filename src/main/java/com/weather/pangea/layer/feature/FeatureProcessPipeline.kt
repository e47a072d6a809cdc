/*
 * Runs FeatureProcessWork built from the filterer, comparator, declutterer and clusterer, then
 * passes the resulting features and clusters to displayFeatures. Each request takes one path. Work
 * equal to the previous request is dropped, and work needing no processing is shown as is. Sets
 * below backgroundThreshold are processed on the calling thread, while larger sets run in a
 * coroutine on backgroundContext. lastWork, pendingWork, currentProcessStart and featureProcessJob
 * are shared by these paths, and completeFeatureProcessing resets the last three together. As a
 * result, the no-processing and foreground paths, and the end of each background run, clear any
 * queued or in-flight background work.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.map.MapRegion
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.timeSpanFrom
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FeatureProcessPipeline(
    private val scope: CoroutineScope,
    private var backgroundThreshold: Int,
    private val backgroundContext: CoroutineContext,
    private val layerId: String,
    private val displayFeatures: (Collection<PangeaFeature>, Set<VisualizableCluster>) -> Unit
) {

    private var lastWork: FeatureProcessWork? = null
    private var pendingWork: FeatureProcessWork? = null
    private var currentProcessStart: Instant? = null
    private var featureProcessJob: Job? = null

    /**
     * Floors the region zoom, so zooms of 7.2 and 7.9 both become 7.0. With other inputs
     * unchanged, this can build work equal to lastWork, which is then skipped.
     */
    internal fun filter(
        features: Set<PangeaFeature>,
        region: MapRegion,
        filterer: FeatureFilterer?,
        comparator: Comparator<PangeaFeature>?,
        declutterer: Declutterer?,
        clusterer: FeatureClusterer?,
        clusterSplitZoomLevel: Int
    ) = filter(
        FeatureProcessWork(
            features = features,
            zoomLevel = floor(region.zoomLevel),
            filterer = filterer,
            comparator = comparator,
            declutterer = declutterer,
            clusterer = clusterer,
            clusterSplitZoomLevel = clusterSplitZoomLevel
        )
    )

    private fun filter(work: FeatureProcessWork) {
        if (lastWork == work) {
            logVerbose { "\"$layerId\": Skipping filtering and rendering because nothing changed" }
            return
        }
        // Stored before any path runs, including queueing, so a queued item is already lastWork
        // when it is replayed.
        lastWork = work
        if (!work.requiresProcessing) {
            logVerbose { "\"$layerId\": Skipping filtering because the layer doesn't require it" }
            // Cancels in-flight background work so its older result cannot overwrite this display.
            completeFeatureProcessing()
            displayFeatures(work.features, emptySet())
        } else if (work.features.size >= backgroundThreshold) {
            logVerbose { "\"$layerId\": Doing filtering work on background thread due to number of features being ${work.features.size}" }
            val now = currentTime
            // The start time survives restarts and is cleared only by completeFeatureProcessing,
            // so it measures how long the display has gone without an update.
            val processStart = currentProcessStart ?: run {
                currentProcessStart = now
                now
            }
            // Stop restarting work once the display has gone too long without an update; run it after the active work instead
            if (timeSpanFrom(now, processStart) > LONG_FILTER_THRESHOLD) {
                logVerbose { "\"$layerId\": Queueing the filter work because we've canceled too many and have not updated the display" }
                // Only the latest queued work is kept; an earlier queued item is overwritten.
                pendingWork = work
            } else {
                if (featureProcessJob?.isActive == true) {
                    logVerbose { "\"$layerId\": Canceling active filter work to start new work" }
                }
                // Cancelling the old job keeps its stale result from being displayed after this
                // newer work.
                featureProcessJob?.cancel()
                pendingWork = null
                featureProcessJob = scope.launch {
                    // Only processFeatures runs on backgroundContext; displaying and the pending
                    // check resume in the scope's context.
                    val (features, clusters) = withContext(backgroundContext) {
                        work.processFeatures()
                    }
                    logVerbose { "\"$layerId\": Filtering changed from ${work.features.size} features to ${features.size} features with ${clusters.size} clusters" }
                    displayFeatures(features, clusters)
                    // Captured before completeFeatureProcessing, which clears pendingWork.
                    val pendingWork = pendingWork
                    completeFeatureProcessing()
                    pendingWork?.let {
                        logVerbose { "\"$layerId\": Filtering pending work" }
                        // Queued work was already stored as lastWork, so without this reset the
                        // equality check would drop it.
                        lastWork = null
                        filter(it)
                    }
                }
            }
        } else {
            if (featureProcessJob?.isActive == true) {
                logVerbose { "\"$layerId\": Canceling active filter work to start new work" }
            }
            // Runs synchronously on the caller's thread after stopping any background job.
            completeFeatureProcessing()
            val (features, clusters) = work.processFeatures()
            logVerbose { "\"$layerId\": Filtering changed from ${work.features.size} features to ${features.size} features with ${clusters.size} clusters" }
            displayFeatures(features, clusters)
        }
    }

    /**
     * Being inline, it builds the message only when the configured minimum severity admits
     * Verbose, and every writer gets the tag "<config tag>: FeatureLayer".
     */
    private inline fun logVerbose(message: () -> String) {
        val severity = Severity.Verbose
        val config = PangeaLogConfig
        if (config.minSeverity <= severity) {
            val text = message()
            val tag = "${config.tag}: FeatureLayer"
            for (writer in config.logWriterList) {
                writer.log(severity, text, tag, null)
            }
        }
    }

    /**
     * Stops the background job, drops queued work and restarts the long-filter clock.
     */
    private fun completeFeatureProcessing() {
        featureProcessJob?.cancel()
        pendingWork = null
        currentProcessStart = null
    }
}
