package com.weather.pangea.layer.location

import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ShapeStyle

/**
 * Options which define a [LocationLayer].
 */
class LocationLayerOptions {
    /**
     * The id of the layer, or null for a generated one.
     */
    var id: String? = null

    /**
     * Whether the puck marking the location is shown.
     */
    var puckEnabled: Boolean = true

    /**
     * The puck's image, or null for the engine's own.
     */
    var puckImage: ImageStyle? = null

    /**
     * Whether the bearing is shown.
     */
    var bearingEnabled: Boolean = true

    /**
     * The look of the ring showing the location's accuracy, or null for no ring.
     */
    var accuracyRing: ShapeStyle? = null
}
