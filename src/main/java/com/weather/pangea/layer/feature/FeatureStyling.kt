/*
 * Declares the hooks a FeatureLayer is configured with: a filter for which features stay, and
 * stylers that turn features and clusters into overlays.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import com.weather.pangea.overlay.Overlay

/**
 * A feature shown by a [FeatureLayer].
 */
typealias PangeaFeature = Feature

/**
 * Decides which features a [FeatureLayer] shows.
 */
fun interface FeatureFilterer {
    /**
     * @return Whether [feature] is kept.
     */
    fun filter(feature: Feature): Boolean
}

/**
 * Turns a feature into the overlays that show it.
 */
interface FeatureStyler {
    /**
     * May return several overlays or none; FeatureLayer stores the feature on each returned
     * overlay.
     */
    fun style(feature: Feature): List<Overlay>
}

/**
 * Features of a [FeatureLayer] shown together as one cluster.
 */
class VisualizableCluster(val features: List<PangeaFeature>)

/**
 * Turns a cluster into the overlays that show it.
 */
fun interface ClusterStyler {
    fun style(cluster: VisualizableCluster): List<Overlay>
}
