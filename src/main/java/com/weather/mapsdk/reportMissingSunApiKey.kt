/*
 * Reports a missing Sun API key as an auth failure, using a string resource.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

internal fun reportMissingSunApiKey(callback: OnTWCMapSDKAuthCallback, sdk: TWCMapSDK) {
    callback.onAuthFailure(sdk.context.getString(R.string.missing_sun_api_key))
    return
}
