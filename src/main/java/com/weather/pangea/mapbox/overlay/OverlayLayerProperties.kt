package com.weather.pangea.mapbox.overlay

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.Padding
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.Direction
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineCap
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale

/**
 * The layer-wide settings of the layers [DataDrivenLayers] creates; each `has` flag says whether
 * the overlays need that layer. Alignments are true for the map and false for the viewport.
 */
public data class OverlayLayerProperties(
    val layerOpacity: Double = 1.0,
    val layerFadeIn: DoubleRange? = null,
    val layerFadeOut: DoubleRange? = null,
    val hasPolygonFill: Boolean = false,
    val hasPolygonPattern: Boolean = false,
    val hasPolygonStroke: Boolean = false,
    val hasPolygonExtrusionFill: Boolean = false,
    val hasPolygonExtrusionPattern: Boolean = false,
    val hasLine: Boolean = false,
    val hasLinePattern: Boolean = false,
    val hasCircleFill: Boolean = false,
    val hasCirclePattern: Boolean = false,
    val hasCircleStroke: Boolean = false,
    val hasCircleMarker: Boolean = false,
    val hasImageMarker: Boolean = false,
    val hasTextMarker: Boolean = false,
    val hasTextLine: Boolean = false,
    val extrusionOpacity: Double = 1.0,
    val lineCap: LineCap = LineCap.BUTT,
    val lineDashArray: List<Double>? = null,
    val pitchAlignment: Boolean = false,
    val rotationAlignment: Boolean = false,
    val pitchScale: Boolean = true,
    val imageOverlapEnabled: Boolean = true,
    val imageCollisionPadding: Double = 2.0,
    val textOverlapEnabled: Boolean = false,
    val textCollisionPadding: Double = 2.0,
    val textKeepUpright: Boolean = true,
    val textLineCentered: Boolean = false,
    val textLineHeight: Double = 1.2,
    val textLineRepeat: Double = 250.0,
    val textFit: Direction = Direction.NONE,
    val textBackgroundPadding: Padding = Padding.NONE,
    val circleScale: CircleScale = CircleScale.DEFAULT,
    val lineScale: LineScale = LineScale.DEFAULT,
    val imageScale: ImageScale = ImageScale.DEFAULT,
    val textScale: TextScale = TextScale.DEFAULT,
    val polygonScale: PolygonScale = PolygonScale.DEFAULT,
)

/**
 * The Mapbox value of a line cap.
 */
internal fun LineCap.toMapbox() = name.lowercase()

/**
 * The Mapbox icon-text-fit value of a fit direction.
 */
internal fun Direction.toMapbox() = name.lowercase()
