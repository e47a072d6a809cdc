/*
 * Reports a no-data-found auth failure to the callback, using a string resource.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

internal fun reportNoDataFound(callback: OnTWCMapSDKAuthCallback, sdk: TWCMapSDK) {
    callback.onAuthFailure(sdk.context.getString(R.string.no_data_found))
    return
}
