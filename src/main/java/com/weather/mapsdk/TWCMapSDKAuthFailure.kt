/*
 * Reports an auth failure to the callback with the localized no-data-access message.
 */
package com.weather.mapsdk

import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback

internal fun TWCMapSDK.reportNoDataAccess(callback: OnTWCMapSDKAuthCallback) {
    callback.onAuthFailure(context.getString(R.string.no_data_access))
}
