// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps

import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point

annotation class MapboxExperimental

data class CanonicalTileID(val z: Byte, val x: Int, val y: Int)

enum class ConstrainMode { NONE, HEIGHT_ONLY, WIDTH_AND_HEIGHT }

enum class StylePropertyValueKind { UNDEFINED, CONSTANT, EXPRESSION, TRANSITION }

class StylePropertyValue(val value: Value, val kind: StylePropertyValueKind)

class StyleObjectInfo(val id: String, val type: String)

class LayerPosition(val above: String? = null, val below: String? = null, val at: Int? = null)

class Image(val width: Int, val height: Int, val data: ByteArray)

data class ImageStretches(val first: Float, val second: Float)

data class ImageContent(val left: Float, val top: Float, val right: Float, val bottom: Float)

class MapLoadingError(val type: MapLoadingErrorType, val message: String)

/**
 * Only STYLE exists here; the real enum also has values such as SOURCE, TILE, SPRITE and GLYPHS.
 */
enum class MapLoadingErrorType { STYLE }

data class CoordinateBounds(val southwest: Point, val northeast: Point)

class CoordinateBoundsZoom(val bounds: CoordinateBounds, val zoom: Double)

enum class CustomRasterSourceTileStatus { REQUIRED, OPTIONAL, NOT_NEEDED }

class CustomRasterSourceTileData(val tileId: CanonicalTileID, val image: Image?)

fun interface CustomRasterSourceClient {
    fun onTileStatusChanged(tileId: CanonicalTileID, status: CustomRasterSourceTileStatus)
}

class CustomRasterSourceOptions(val tileSize: Short, val minZoom: Byte, val maxZoom: Byte, val client: CustomRasterSourceClient)

data class ScreenCoordinate(val x: Double, val y: Double)

data class ScreenBox(val min: ScreenCoordinate, val max: ScreenCoordinate)
