/*
 * Projects longitude/latitude to pixels of a web mercator world whose width doubles with each zoom
 * step.
 */
package com.weather.pangea.geography

import com.weather.pangea.core.Point
import com.weather.pangea.core.convertToRadians
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Web mercator projection at the engine's zoom, which counts 256 pixel tiles: a 256 pixel world
 * at zoom 0, the renderer's 512 pixel world at its zoom 0 (engine zoom 1).
 */
object MercatorProjection {
    private const val TILE_SIZE = 256.0

    /**
     * The pixel of [point] in the world at [zoom], with the origin at the north west corner.
     */
    fun convertToPixel(point: GeoPoint, zoom: Double): Point {
        // Zoom may be fractional: zoom 1 gives 512 pixels, and zoom 1.5 about 724.
        val worldSize = TILE_SIZE * 2.0.pow(zoom)
        val phi = convertToRadians(point.latitude)
        val x = (point.longitude + 180) / 360 * worldSize
        // At latitude 0 the log term is ln(1) = 0, so (0, 0) lands at (128, 128) at zoom 0;
        // northern latitudes get smaller y.
        val y = (1 - ln(tan(phi) + 1 / cos(phi)) / PI) / 2 * worldSize
        return Point(x, y)
    }
}
