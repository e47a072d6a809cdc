/*
 * Success carries the granted MapOptions and failure carries a message. The cancelled case and the
 * no-weather-data case hand back the SDK instance.
 */
package com.weather.mapsdk.interfaces

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.props.MapOptions

/**
 * Results of authentication, delivered on the main thread.
 */
interface OnTWCMapSDKAuthCallback {
    fun onAuthSuccess(options: MapOptions)

    fun onAuthCancelled(sdk: TWCMapSDK)

    fun onWeatherDataNotAvailable(sdk: TWCMapSDK)

    fun onAuthFailure(message: String)
}
