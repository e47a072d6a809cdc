/*
 * Writes an auth exception to the error log, but only when error-level logging is enabled.
 */
package com.weather.mapsdk

import android.util.Log

import com.weather.mapsdk.enums.TWCLogLevel

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope

internal fun logAuthException(e: Exception, sdk: TWCMapSDK) {
    val errorMessage: String =
        when (e) {
            is UnknownHostException, is SocketTimeoutException -> {
                // Unknown-host and socket-timeout failures both map to the no-internet text.
                sdk.context.getString(R.string.no_internet)
            }

            else -> {
                // A null exception message falls back to the service-unavailable text.
                e.message ?: sdk.context.getString(R.string.service_unavailable)
            }
        }

    if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) {
        // The tag is followed by the CoroutineScope class name, not the exception's type.
        Log.e(
            "MapSDKv2",
            "${CoroutineScope::class.java.simpleName}: $errorMessage"
        )
    }
}
