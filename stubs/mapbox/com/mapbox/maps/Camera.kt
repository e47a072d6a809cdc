// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps

import com.mapbox.geojson.Point

/**
 * The library's CameraOptions also carries padding and an anchor, which these options cannot hold.
 */
data class CameraOptions(val center: Point? = null, val zoom: Double? = null, val bearing: Double? = null, val pitch: Double? = null) {
    class Builder {
        private var options = CameraOptions()
        fun center(center: Point?) = apply { options = options.copy(center = center) }
        fun zoom(zoom: Double?) = apply { options = options.copy(zoom = zoom) }
        fun bearing(bearing: Double?) = apply { options = options.copy(bearing = bearing) }
        fun pitch(pitch: Double?) = apply { options = options.copy(pitch = pitch) }
        fun build() = options
    }
}

/**
 * This CameraState has no padding, which the library's state includes.
 */
data class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

fun CameraState.toCameraOptions() = CameraOptions(center, zoom, bearing, pitch)

data class CameraBoundsOptions(
    val bounds: CoordinateBounds? = null,
    val minZoom: Double? = null,
    val maxZoom: Double? = null,
    val minPitch: Double? = null,
    val maxPitch: Double? = null,
) {
    class Builder {
        private var options = CameraBoundsOptions()
        fun bounds(bounds: CoordinateBounds?) = apply { options = options.copy(bounds = bounds) }
        fun minZoom(zoom: Double?) = apply { options = options.copy(minZoom = zoom) }
        fun maxZoom(zoom: Double?) = apply { options = options.copy(maxZoom = zoom) }
        fun minPitch(pitch: Double?) = apply { options = options.copy(minPitch = pitch) }
        fun maxPitch(pitch: Double?) = apply { options = options.copy(maxPitch = pitch) }
        fun build() = options
    }
}

data class TileCoverOptions(val tileSize: Short? = null, val minZoom: Byte? = null, val maxZoom: Byte? = null, val roundZoom: Boolean? = null) {
    class Builder {
        private var options = TileCoverOptions()
        fun tileSize(size: Short) = apply { options = options.copy(tileSize = size) }
        fun minZoom(zoom: Byte) = apply { options = options.copy(minZoom = zoom) }
        fun maxZoom(zoom: Byte) = apply { options = options.copy(maxZoom = zoom) }
        fun roundZoom(round: Boolean) = apply { options = options.copy(roundZoom = round) }
        fun build() = options
    }
}
