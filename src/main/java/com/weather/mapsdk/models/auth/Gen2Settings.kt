/*
 * Holds settings decoded by Gson, mapping each snake_case JSON key to a Kotlin property through
 * SerializedName. Every value, including cache_age_hours and cancelled, is kept as a nullable
 * string, while local_radars defaults to an empty list.
 */
package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

data class Gen2Settings(
        @SerializedName("weather_data")
        var weatherData: String? = null,
        @SerializedName("cache_age_hours")
        var cacheAgeHours: String? = null,
        @SerializedName("product_set")
        var productSet: String? = null,
        @SerializedName("mapbox_key")
        var mapboxKey: String? = null,
        @SerializedName("amp_key")
        var ampKey: String? = null,
        @SerializedName("sun_api_key")
        var sunAPIKey: String? = null,
        @SerializedName("cancelled")
        var cancelled: String? = null,
        @SerializedName("local_radars")
        var localRadars: ArrayList<LocalRadars> = arrayListOf())
