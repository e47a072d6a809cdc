// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin

import android.graphics.Bitmap

data class LocationPuck2D(
    val topImage: Bitmap? = null,
    val bearingImage: Bitmap? = null,
    val shadowImage: Bitmap? = null,
    val opacity: Float = 1f,
)

enum class PuckBearing { HEADING, COURSE }
