/*
 * Declared as a fun interface, so a Kotlin lambda can be assigned to the local radar layer's
 * callback.
 */
package com.weather.mapsdk.interfaces

import com.weather.mapsdk.container.AnimatorData

/**
 * Receives the frame times each time the local radar timeline is rebuilt.
 */
fun interface OnTWCMapSDKAnimatorCallback {
    fun onAnimatorDataCallback(data: AnimatorData)
}
