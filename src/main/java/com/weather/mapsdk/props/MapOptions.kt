/*
 * The constructor is private and the Builder is internal, so only module code creates these
 * options. The Builder requires mapboxKey; the other fields stay null unless set.
 */
package com.weather.mapsdk.props

/**
 * Keys and settings granted by authentication; only the SDK builds it, from a successful answer.
 */
class MapOptions private constructor(
    val mapboxKey: String,
    val sunApiKey: String?,
    val sunProductSet: String?,
    val weatherData: String?
) {
    internal class Builder(private val mapboxKey: String) {
        private var sunApiKey: String? = null
        private var sunProductSet: String? = null
        private var weatherData: String? = null

        fun setSunApiKey(sunApiKey: String?) = apply { this.sunApiKey = sunApiKey }

        fun setSunProductSet(sunProductSet: String?) = apply { this.sunProductSet = sunProductSet }

        fun setWeatherData(weatherData: String?) = apply { this.weatherData = weatherData }

        /**
         * build can be called more than once. Each call makes a new MapOptions from the builder's
         * current values.
         */
        fun build() = MapOptions(mapboxKey, sunApiKey, sunProductSet, weatherData)
    }
}
