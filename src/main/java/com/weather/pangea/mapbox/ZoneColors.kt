package com.weather.pangea.mapbox

/**
 * Controls zone colors on the map.
 *
 * @property colorCommercial Color of commercial zones on the map
 * @property colorEducation Color of education zones on the map
 * @property colorMedical Color of medical zones on the map
 * @property colorIndustrial Color of industrial zones on the map
 */
data class ZoneColors(
    val colorCommercial: Int? = null,
    val colorEducation: Int? = null,
    val colorMedical: Int? = null,
    val colorIndustrial: Int? = null
)
