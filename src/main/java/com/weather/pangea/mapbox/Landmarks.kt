package com.weather.pangea.mapbox

/**
 * The style of a landmark on the map.
 *
 * @param showIcons Whether to show an icon for the landmark.
 * @param showIconLabels Whether to show a label for the landmark.
 */
public data class Landmarks(
    val showIcons: Boolean = true,
    val showIconLabels: Boolean = true
)
