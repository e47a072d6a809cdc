package com.weather.pangea.geography

import com.weather.pangea.data.Feature

/**
 * Thins out features that would crowd each other at a zoom level.
 */
interface Declutterer {
    /**
     * @return The features to show, in the order given.
     */
    fun declutter(features: List<Feature>, zoomLevel: Double): List<Feature>
}
