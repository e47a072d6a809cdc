/*
 * Reports a missing Mapbox key as an auth failure, using a string resource.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

internal fun reportMissingMapboxKey(callback: OnTWCMapSDKAuthCallback, sdk: TWCMapSDK) {
    callback.onAuthFailure(sdk.context.getString(R.string.missing_mapbox_key))
    return
}
