/*
 * TWCMapSDK.optionsHolder is indexed by these keys. For example, LocalRadarOptions is read there
 * as a RadarStatusResponse.
 */
package com.weather.mapsdk.enums

/**
 * Keys of the SDK's options holder.
 */
enum class TWCOptions {
    MapOptions,
    MapSdkOptions,
    LocalRadarOptions
}
