package com.weather.mapsdk.models.radar

import com.google.gson.annotations.SerializedName

/**
 * Radar status answer: the local radar sites of the service.
 */
data class RadarStatusResponse(
    @SerializedName("radars")
    val radars: List<LocalRadarData> = emptyList()
)
