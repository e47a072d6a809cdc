/*
 * Gson maps the keys named in @SerializedName onto these fields. Each feature holds a list of
 * settings, and each setting holds optional gen2_settings.
 */
package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Features configuration answer; the Gen2 settings sit in the first setting of the first feature.
 */
data class AuthResponse(
    @SerializedName("service_id")
    val serviceId: Long? = null,
    @SerializedName("service_name")
    val serviceName: String? = null,
    @SerializedName("features")
    val features: List<Feature> = emptyList()
) {
    data class Feature(
        @SerializedName("settings")
        val settings: List<Settings> = emptyList()
    )

    data class Settings(
        @SerializedName("gen2_settings")
        val gen2Settings: Gen2Settings? = null
    )
}
