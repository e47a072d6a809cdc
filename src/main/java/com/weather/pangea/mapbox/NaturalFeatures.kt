package com.weather.pangea.mapbox

/**
 * Configuration for natural features.
 *
 * @param colorWater Color to use for water areas. Null to leave as is.
 * @param colorLand Color to use for land areas. Null to leave as is.
 * @param colorGreenspace Color to use for forested areas. Null to leave as is.
 */
public data class NaturalFeatures(
    val colorWater: Int? = null,
    val colorLand: Int? = null,
    val colorGreenspace: Int? = null,
)
