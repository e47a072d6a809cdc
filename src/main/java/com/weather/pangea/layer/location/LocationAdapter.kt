package com.weather.pangea.layer.location

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.LayerAdapter

/**
 * Shows a [LocationLayer] and reports the device's location and bearing.
 */
interface LocationAdapter : LayerAdapter {
    /**
     * Whether the location is shown; set by the layer from its visibility.
     */
    var isVisible: Boolean

    /**
     * The shown location, none while unknown.
     */
    val locationEvents: EventSource<Maybe<GeoPoint>>

    /**
     * The shown bearing in degrees, none while unknown.
     */
    val bearingEvents: EventSource<Maybe<Double>>
}
