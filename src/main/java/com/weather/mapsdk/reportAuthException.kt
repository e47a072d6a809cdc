/*
 * Reports an auth exception to the callback as a readable failure message.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal fun reportAuthException(
    e: Exception,
    sdk: TWCMapSDK,
    callback: OnTWCMapSDKAuthCallback
) {
    // Unknown-host and timeout exceptions become the no-internet text; any other exception uses
    // its own message, or the unknown-server-error text when that is null.
    val errorMessage: String =
        when (e) {
            is UnknownHostException, is SocketTimeoutException -> {
                sdk.context.getString(R.string.no_internet)
            }

            else -> {
                e.message ?: sdk.context.getString(R.string.unknown_server_error)
            }
        }
    callback.onAuthFailure(errorMessage)
    return
}
