// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin

enum class DistanceUnits { METRIC, IMPERIAL, NAUTICAL }

open class OrnamentSettings(
    var position: Int,
    var marginLeft: Float = 4f,
    var marginTop: Float = 4f,
    var marginRight: Float = 4f,
    var marginBottom: Float = 4f,
) {
    var enabled = true
}
