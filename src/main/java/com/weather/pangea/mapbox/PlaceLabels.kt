package com.weather.pangea.mapbox

/**
 * Adds configuration for place labels.
 *
 * @param show [true] if the place labels should be shown
 * @param color Default color for place labels, expressed as a hex value
 * @param highlightColor Color for place labels when mouse hovers over them, expressed as a hex value
 * @param selectColor Color for place labels that are selected when user has selected them, expressed as a hex value
 */

public data class PlaceLabels(
    val show: Boolean = true,
    val color: Int? = null,
    val highlightColor: Int? = null,
    val selectColor: Int? = null,
)
