/*
 * Reports a missing Mapbox Sun API key as an auth failure, using a string resource.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

internal fun reportMissingMapboxSunApiKey(callback: OnTWCMapSDKAuthCallback, sdk: TWCMapSDK) {
    callback.onAuthFailure(sdk.context.getString(R.string.missing_mapbox_sun_api_key))
    return
}
