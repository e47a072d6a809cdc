/*
 * Holds one snapshot of features and processing steps, and runs the steps in a fixed order:
 * filter, sort, declutter, then cluster.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.time.TimeSpan

/**
 * How long background filtering may keep being restarted without the display being updated.
 */
internal val LONG_FILTER_THRESHOLD = TimeSpan(seconds = 1)

/**
 * Features of a layer to filter, sort, declutter and cluster at [zoomLevel].
 */
internal data class FeatureProcessWork(
    val features: Set<PangeaFeature>,
    val zoomLevel: Double,
    val filterer: FeatureFilterer?,
    val comparator: Comparator<PangeaFeature>?,
    val declutterer: Declutterer?,
    val clusterer: FeatureClusterer?,
    val clusterSplitZoomLevel: Int
) {
    /**
     * Whether any step would change the features.
     */
    val requiresProcessing: Boolean
        get() = filterer != null || comparator != null || declutterer != null || clusterer != null

    /**
     * @return The features to show, and the clusters shown in place of the clustered ones.
     */
    fun processFeatures(): Pair<Collection<PangeaFeature>, Set<VisualizableCluster>> {
        // Kept as a list so the comparator's order survives the later steps.
        var result = features.toList()
        filterer?.let { result = result.filter(it::filter) }
        comparator?.let { result = result.sortedWith(it) }
        declutterer?.let { result = it.declutter(result, zoomLevel) }
        // Clustering needs a clusterer and a zoom at or below clusterSplitZoomLevel: with 10, zoom
        // 10.0 clusters and zoom 10.5 does not.
        if (clusterer == null || zoomLevel > clusterSplitZoomLevel) return result to emptySet()
        val groups = clusterer.cluster(result, zoomLevel)
        // Groups of one go back to plain features, and larger groups become clusters: [[a], [b,
        // c]] gives features [a] and one cluster of b and c.
        return groups.filter { it.size == 1 }.flatten() to groups.filter { it.size > 1 }.map(::VisualizableCluster).toSet()
    }
}
