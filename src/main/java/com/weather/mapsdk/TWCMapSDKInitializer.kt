/*
 * Hands authentication to the TWCMapSDK instance obtained for the application context, with the
 * result reported to the given callback.
 */
package com.weather.mapsdk

import android.content.Context
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

/**
 * Entry of the SDK: an app authenticates with its API key and service id here; the result comes
 * to [callback].
 */
object TWCMapSDKInitializer {
    /** Whether authentication also loads the local radar status. */
    var enableLocalRadar: Boolean = false

    fun initialize(context: Context, apiKey: String, serviceId: String?, callback: OnTWCMapSDKAuthCallback) {
        // Passing the application context rather than the caller's context means the SDK instance
        // keeps no activity alive.
        TWCMapSDK.getInstance(context.applicationContext).authenticateSDK(apiKey, serviceId, callback)
    }
}
