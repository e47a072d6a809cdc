/*
 * Passes a fetched auth response body to the SDK to parse and apply; a null body is reported to
 * the callback as a no-data failure instead.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyAuthContent(
    content: String?,
    sdk: TWCMapSDK,
    callback: OnTWCMapSDKAuthCallback,
    apiKey: String,
    localRadarKey: String?
) {
    if (content != null) {
        sdk.parseAndApplyAuthResponse(content, callback, localRadarKey, apiKey)
    } else {
        // The failure is delivered on the main dispatcher.
        withContext(Dispatchers.Main) { reportNoDataFound(callback, sdk) }
    }
}
