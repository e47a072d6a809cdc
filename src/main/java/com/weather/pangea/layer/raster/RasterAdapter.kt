package com.weather.pangea.layer.raster

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.geography.Distance
import com.weather.pangea.layer.LayerAdapter

/**
 * The brightness range that leaves colors as they are.
 */
val DEFAULT_BRIGHTNESS: DoubleRange = DoubleRange(0.0, 1.0)

/**
 * The elevation of a layer lying on the ground.
 */
val DEFAULT_ELEVATION: Distance = Distance(0.0)

/**
 * Shows a [RasterLayer] on a map.
 */
interface RasterAdapter : LayerAdapter {
    /**
     * [listener] gets the token of a failed request, or null once loading succeeded.
     */
    fun attachFailureListener(listener: (Any?) -> Unit)
}
