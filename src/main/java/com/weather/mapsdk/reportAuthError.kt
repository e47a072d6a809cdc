/*
 * Turns an auth error response into a failure message for the callback.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.models.auth.ErrorResponse

internal fun reportAuthError(
    callback: OnTWCMapSDKAuthCallback,
    response: ErrorResponse?,
    sdk: TWCMapSDK
) {
    // A null response or a null error field yields the service-unavailable text.
    val errorMessage =
        response?.error?.let { "MapSDK Authentication Failed: $it" }
            ?: sdk.context.getString(R.string.service_unavailable)
    callback.onAuthFailure(errorMessage)
    return
}
