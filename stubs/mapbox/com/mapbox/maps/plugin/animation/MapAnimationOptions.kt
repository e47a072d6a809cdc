// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin.animation

import android.animation.TimeInterpolator

data class MapAnimationOptions(val duration: Long? = null, val interpolator: TimeInterpolator? = null) {
    class Builder {
        private var options = MapAnimationOptions()
        fun duration(millis: Long) = apply { options = options.copy(duration = millis) }
        fun interpolator(interpolator: TimeInterpolator) = apply { options = options.copy(interpolator = interpolator) }
        fun build() = options
    }
}
