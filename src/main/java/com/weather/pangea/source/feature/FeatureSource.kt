package com.weather.pangea.source.feature

import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.layer.feature.PangeaFeature
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source

/**
 * A source of features.
 */
abstract class FeatureSource internal constructor(id: String) : Source(id) {
    /**
     * Fetches the features within [bounds] at [zoomLevel], reporting each update to [addFeatures].
     *
     * @return The progress of the fetch, or null when the previous fetch (token in [FeatureFetchOptions.extra])
     * is the same.
     */
    internal abstract fun fetch(
        bounds: GeoBounds,
        zoomLevel: Int,
        options: FeatureFetchOptions,
        addFeatures: ((FetchProgress<*>) -> Unit)?
    ): FetchProgress<Collection<PangeaFeature>>?
}
