/*
 * filter returns true to keep a feature. It tests only the centre of the feature's bounds, so a
 * feature crossing the circle's edge is kept or dropped by where that centre falls.
 */
package com.weather.mapsdk.filter

import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.layer.feature.FeatureFilterer

/**
 * Keeps the features whose centre lies inside [circle].
 */
class TWCMapSDKFeatureFilter(private val circle: GeoCircle) : FeatureFilterer {
    override fun filter(feature: Feature): Boolean = circle.contains(feature.bounds.getCenter())
}
