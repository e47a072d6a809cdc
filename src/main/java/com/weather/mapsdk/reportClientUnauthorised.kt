/*
 * Reports an unauthorised client as an auth failure, using a string resource.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

internal fun reportClientUnauthorised(callback: OnTWCMapSDKAuthCallback, sdk: TWCMapSDK) {
    callback.onAuthFailure(sdk.context.getString(R.string.client_unauthorised))
    return
}
