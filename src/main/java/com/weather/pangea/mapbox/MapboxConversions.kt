/*
 * Converts between this engine's geography, zoom, image and lifecycle types and the ones Mapbox
 * uses. It also builds the opacity expression that layers draw with. Points and bounds map
 * longitude and latitude directly, zooms shift by one level, and bitmaps become raw pixel buffers.
 * Opacity combines a base value, zoom fades and an optional feature expression into one
 * interpolate expression.
 */
package com.weather.pangea.mapbox

import android.graphics.Bitmap
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.Image as MapboxImage
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.core.nextFloatDown
import com.weather.pangea.core.nextFloatUp
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.internal.ExpressionInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.calculateFadeOpacity
import com.weather.pangea.mapbox.internal.linear
import com.weather.pangea.mapbox.internal.product
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.zoom
import com.weather.pangea.visual.CalculatedDouble
import com.weather.pangea.visual.Image
import java.nio.ByteBuffer

/**
 * The zoom levels Mapbox computes tiles for.
 */
private val MAPBOX_TILE_ZOOM_RANGE = 0..22

/**
 * Mapbox points take longitude first.
 */
internal fun GeoPoint.toPoint(): Point = Point.fromLngLat(longitude, latitude)

internal fun Point.toGeoPoint() = GeoPoint(longitude(), latitude())

/**
 * West and south form the southwest corner; east and north form the northeast corner.
 */
internal fun GeoBounds.toCoordinateBounds() =
    CoordinateBounds(Point.fromLngLat(west, south), Point.fromLngLat(east, north))

/**
 * Reads the corners back in the same west, south, east, north order.
 */
internal fun CoordinateBounds.toGeoBounds() =
    GeoBounds(southwest.longitude(), southwest.latitude(), northeast.longitude(), northeast.latitude())

/**
 * Engine zoom levels count 256 pixel tiles, Mapbox ones 512 pixel tiles: Mapbox zoom 4 is engine zoom 5.
 */
internal fun Double.convertToMapboxZoom() = this - 1

/**
 * The reverse shift: Mapbox zoom 4 is engine zoom 5.
 */
internal fun Double.convertToPangeaZoom() = this + 1

/**
 * Clamps to 0..22, so 25 gives 22 and -1 gives 0.
 */
internal fun Int.coerceToMapboxZoomRange() = coerceIn(MAPBOX_TILE_ZOOM_RANGE)

/**
 * Disposing cancels the Mapbox operation.
 */
internal fun Cancelable.toDisposable(): Disposable = SimpleDisposable { cancel() }

/**
 * The pixels of this bitmap as a Mapbox image.
 */
internal fun Bitmap.toMapboxImage(): MapboxImage {
    // A bitmap in another config is copied to ARGB_8888, which uses four bytes per pixel, so the
    // buffer gets that layout. An ARGB_8888 bitmap is used as is.
    val bitmap = if (config == Bitmap.Config.ARGB_8888) this else copy(Bitmap.Config.ARGB_8888, false)
    // A heap buffer, so array() returns its backing bytes.
    val pixels = ByteBuffer.allocate(bitmap.byteCount)
    bitmap.copyPixelsToBuffer(pixels)
    return MapboxImage(bitmap.width, bitmap.height, pixels.array())
}

/**
 * The area a text is fitted into: the stretchable pixels, null when the image has none.
 */
internal val Image.derivedContent: Bounds?
    get() = if (horizontalStretchablePixels.isEmpty() || verticalStretchablePixels.isEmpty()) {
        null
    } else {
        // Spans from the start of the first stretch range to the end of the last one on each axis.
        // Horizontal [2..5, 10..14] and vertical [3..8] give 2, 3, 14, 8.
        Bounds(
            horizontalStretchablePixels.first().first.toDouble(),
            verticalStretchablePixels.first().first.toDouble(),
            horizontalStretchablePixels.last().last.toDouble(),
            verticalStretchablePixels.last().last.toDouble(),
        )
    }

/**
 * Both this and circleRadiusZoomScale delegate to Expression.zoomScale.
 */
internal fun zoomScale(expression: Expression, scaleFactor: CalculatedDouble) = expression.zoomScale(scaleFactor)

internal fun circleRadiusZoomScale(radius: Expression, scaleFactor: CalculatedDouble) = radius.zoomScale(scaleFactor)

/**
 * The opacity of a layer: [opacity], faded in over the zoom levels [fadeIn] and out over [fadeOut], times
 * [featureOpacity] when given.
 */
internal fun createOpacityExpression(
    opacity: Double,
    fadeIn: DoubleRange?,
    fadeOut: DoubleRange?,
    featureOpacity: Expression?
): Expression {
    // The literal opacity times the fade, multiplied by featureOpacity when that is given.
    fun output(fade: Double) = toLiteral(opacity * fade).let { if (featureOpacity == null) it else product(it, featureOpacity) }
    // With no fades, the result is a plain value rather than an interpolation.
    if (fadeIn == null && fadeOut == null) return output(1.0)
    // Stops are Mapbox zooms, one below engine zooms; the extra ones keep a zero-width fade a step.
    val stops = sortedMapOf<Double, Double>()
    // Each fade bound becomes a stop at its Mapbox zoom, with its fade from calculateFadeOpacity.
    // The sorted map keeps the stops ascending, as the builder needs, and equal bounds share one
    // stop.
    listOfNotNull(fadeIn?.start, fadeIn?.endInclusive, fadeOut?.start, fadeOut?.endInclusive).forEach {
        stops[it - 1] = calculateFadeOpacity(it, fadeIn, fadeOut)
    }
    // With fadeIn 3.0..5.0 and opacity 0.8, stops sit at nextFloatDown(2.0) with fade 0, at 2.0
    // and at 4.0. Each output is 0.8 times its fade.
    fadeIn?.let { stops[nextFloatDown(it.start - 1)] = 0.0 }
    fadeOut?.let { stops[nextFloatUp(it.endInclusive - 1)] = 0.0 }
    // Interpolates linearly over the zoom.
    return ExpressionInterpolateExpressionBuilder(linear(), zoom()).apply {
        stops.forEach { (zoom, fade) -> addStop(zoom, output(fade)) }
    }.build()
}
