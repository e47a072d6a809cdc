/*
 * Renders an overlay's shapes through one shared source, with one map layer for each styling role
 * (polygon fill, pattern and stroke; extrusion; line; circle path and marker; image; text). Each
 * layer is built lazily the first time its role is enabled in the layer properties, and it then
 * joins its own small LayerGroup. The small groups are bundled into one group per shape type, and
 * those bundles are attached to the outer layerGroup in the order given by the ShapeType list. The
 * init block applies the properties first, so every enabled layer already exists and sits in its
 * group before the groups are attached.
 */
package com.weather.pangea.mapbox.overlay

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.circleRadiusZoomScale
import com.weather.pangea.mapbox.createOpacityExpression
import com.weather.pangea.mapbox.internal.CircleLayer
import com.weather.pangea.mapbox.internal.FillExtrusionLayer
import com.weather.pangea.mapbox.internal.FillLayer
import com.weather.pangea.mapbox.internal.LineLayer
import com.weather.pangea.mapbox.internal.SymbolLayer
import com.weather.pangea.mapbox.internal.CIRCLE_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.CIRCLE_PITCH_SCALE
import com.weather.pangea.mapbox.internal.IMAGE_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.IMAGE_ROTATION_ALIGNMENT
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE
import com.weather.pangea.mapbox.internal.SYMBOL_PLACEMENT_LINE_CENTER
import com.weather.pangea.mapbox.internal.TEXT_PITCH_ALIGNMENT
import com.weather.pangea.mapbox.internal.TEXT_ROTATION_ALIGNMENT
import com.weather.pangea.mapbox.internal.get
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.zoomScale
import com.weather.pangea.overlay.ShapeType
import kotlin.LazyThreadSafetyMode

/**
 * Suffixes appended to idRoot to build each layer id, so an idRoot of "storm" gives "storm_lines",
 * "storm_polygons" and so on; idRoot has to differ between instances for the ids to stay distinct.
 */
private const val ID_LINES = "_lines"
private const val ID_LINES_PATTERN = "_lines_pattern"
private const val ID_POLYGONS = "_polygons"
private const val ID_POLYGONS_PATTERN = "_polygons_pattern"
private const val ID_EXTRUSION = "_extrusion"
private const val ID_EXTRUSION_PATTERN = "_extrusion_pattern"
private const val ID_POLYGONS_STROKE = "_polygons_stroke"
private const val ID_CIRCLE_PATHS = "_circle_paths"
private const val ID_CIRCLE_PATHS_PATTERN = "_circle_paths_pattern"
private const val ID_CIRCLE_PATHS_STROKE = "_circle_paths_stroke"
private const val ID_CIRCLES = "_circles"
private const val ID_IMAGES = "_images"
private const val ID_TEXT = "_text"
private const val ID_TEXT_LINES = "_text_lines"

/**
 * [DataDrivenLayers] groups layers based on the type of the shape.
 * There is a single layer for each kind of styling, for example a single polygon layer
 * for fills and a single one for strokes, and all of them use the same source.
 */
class DataDrivenLayers(
    private val layerGroup: LayerGroup,
    idRoot: String,
    sourceId: String,
    order: List<ShapeType>,
    layerProperties: OverlayLayerProperties,
    slot: String?
) {
    /**
     * On every change, the new slot is pushed to the layers held by layerGroup. Layers created
     * later read this.slot inside their lazy initializers, so they pick up whatever slot is
     * current at that moment.
     */
    internal var slot: String? by PropertyDelegates.onChanged(slot) { slot ->
        layerGroup.layers.forEach { it.slot = slot }
    }

    /**
     * Stays empty until polygonLayer is first read. It can therefore be attached through
     * polygonLayers before any fill layer exists, and the layer joins it once created.
     */
    private val polygonLayerGroup = LayerGroup()
    /**
     * Created only when updatePolygonProperties sees hasPolygonFill, which avoids an unused layer
     * on the map. LazyThreadSafetyMode.NONE skips locking, so these layers have to be read from a
     * single thread.
     */
    private val polygonLayer: FillLayer by lazy(LazyThreadSafetyMode.NONE) {
        createFillLayer(idRoot + ID_POLYGONS, sourceId, "polygon", this.slot).apply {
            polygonLayerGroup.addLayer(this)
        }
    }

    private val polygonPatternLayerGroup = LayerGroup()
    /**
     * Same lazy pattern as polygonLayer, but it uses the textured fill builder for the "polygon"
     * shapes.
     */
    private val polygonPatternLayer: FillLayer by lazy(LazyThreadSafetyMode.NONE) {
        createTexturedFillLayer(idRoot + ID_POLYGONS_PATTERN, sourceId, "polygon", this.slot).apply {
            polygonPatternLayerGroup.addLayer(this)
        }
    }

    private val polygonStrokeLayerGroup = LayerGroup()
    /**
     * Draws polygon outlines as a line layer over the same "polygon" shapes.
     */
    private val polygonStrokeLayer: LineLayer by lazy(LazyThreadSafetyMode.NONE) {
        createStrokeLayer(idRoot + ID_POLYGONS_STROKE, sourceId, "polygon", this.slot).apply {
            polygonStrokeLayerGroup.addLayer(this)
        }
    }

    private val fillExtrusionLayerGroup = LayerGroup()
    /**
     * Built only when hasPolygonExtrusionFill is set.
     */
    private val fillExtrusionLayer: FillExtrusionLayer by lazy(LazyThreadSafetyMode.NONE) {
        createFillExtrusionLayer(idRoot + ID_EXTRUSION, sourceId, this.slot).apply {
            fillExtrusionLayerGroup.addLayer(this)
        }
    }

    private val fillExtrusionPatternLayerGroup = LayerGroup()
    private val fillExtrusionPatternLayer: FillExtrusionLayer by lazy(LazyThreadSafetyMode.NONE) {
        createFillExtrusionPatternLayer(idRoot + ID_EXTRUSION_PATTERN, sourceId, this.slot).apply {
            fillExtrusionPatternLayerGroup.addLayer(this)
        }
    }

    /**
     * The order of the addChild calls fixes the order of the polygon sub-groups: fill, pattern,
     * stroke, extrusion, extrusion pattern. Moving a call changes how these layers stack inside
     * the polygon bundle.
     */
    private val polygonLayers = LayerGroup().apply {
        addChild(polygonLayerGroup)
        addChild(polygonPatternLayerGroup)
        addChild(polygonStrokeLayerGroup)
        addChild(fillExtrusionLayerGroup)
        addChild(fillExtrusionPatternLayerGroup)
    }

    private val lineLayerGroup = LayerGroup()
    /**
     * Created on the first update with hasLine set.
     */
    private val lineLayer: LineLayer by lazy(LazyThreadSafetyMode.NONE) {
        createLineLayer(idRoot + ID_LINES, sourceId, this.slot).apply {
            lineLayerGroup.addLayer(this)
        }
    }

    private val linePatternLayerGroup = LayerGroup()
    private val linePatternLayer: LineLayer by lazy(LazyThreadSafetyMode.NONE) {
        createTexturedLineLayer(idRoot + ID_LINES_PATTERN, sourceId, this.slot).apply {
            linePatternLayerGroup.addLayer(this)
        }
    }

    /**
     * Plain lines are added before patterned lines.
     */
    private val lineLayers = LayerGroup().apply {
        addChild(lineLayerGroup)
        addChild(linePatternLayerGroup)
    }

    private val circlePathPatternLayerGroup = LayerGroup()
    /**
     * Declared before circlePathLayer, but circleLayers adds it after the plain fill group; only
     * the addChild order matters.
     */
    private val circlePathPatternLayer: FillLayer by lazy(LazyThreadSafetyMode.NONE) {
        createTexturedFillLayer(
            idRoot + ID_CIRCLE_PATHS_PATTERN, sourceId, "circlePath", this.slot
        ).apply {
            circlePathPatternLayerGroup.addLayer(this)
        }
    }

    private val circlePathLayerGroup = LayerGroup()
    /**
     * Circle paths are drawn as filled polygons of the "circlePath" shape kind. They are separate
     * from circleMarkerLayer, which uses a circle layer.
     */
    private val circlePathLayer: FillLayer by lazy(LazyThreadSafetyMode.NONE) {
        createFillLayer(idRoot + ID_CIRCLE_PATHS, sourceId, "circlePath", this.slot).apply {
            circlePathLayerGroup.addLayer(this)
        }
    }

    private val circlePathStrokeLayerGroup = LayerGroup()
    private val circlePathStrokeLayer: LineLayer by lazy(LazyThreadSafetyMode.NONE) {
        createStrokeLayer(idRoot + ID_CIRCLE_PATHS_STROKE, sourceId, "circlePath", this.slot).apply {
            circlePathStrokeLayerGroup.addLayer(this)
        }
    }

    private val circleMarkerLayerGroup = LayerGroup()
    private val circleMarkerLayer: CircleLayer by lazy(LazyThreadSafetyMode.NONE) {
        createCircleLayer(idRoot + ID_CIRCLES, sourceId, this.slot).apply {
            circleMarkerLayerGroup.addLayer(this)
        }
    }

    /**
     * The sub-groups go in as path fill, path pattern, path stroke, then marker.
     */
    private val circleLayers = LayerGroup().apply {
        addChild(circlePathLayerGroup)
        addChild(circlePathPatternLayerGroup)
        addChild(circlePathStrokeLayerGroup)
        addChild(circleMarkerLayerGroup)
    }

    /**
     * Images have no sub-groups, so the lazy layer joins imageLayers directly.
     */
    private val imageLayers = LayerGroup()
    private val imageLayer: SymbolLayer by lazy(LazyThreadSafetyMode.NONE) {
        createImageLayer(idRoot + ID_IMAGES, sourceId, this.slot).apply {
            imageLayers.addLayer(this)
        }
    }

    private val textLineLayerGroup = LayerGroup()
    /**
     * Text that follows line geometry. It is kept apart from textLayer because the two need
     * different placement.
     */
    private val textLineLayer: SymbolLayer by lazy(LazyThreadSafetyMode.NONE) {
        createTextLineLayer(idRoot + ID_TEXT_LINES, sourceId, this.slot).apply {
            textLineLayerGroup.addLayer(this)
        }
    }

    private val textLayerGroup = LayerGroup()
    private val textLayer: SymbolLayer by lazy(LazyThreadSafetyMode.NONE) {
        createTextLayer(idRoot + ID_TEXT, sourceId, this.slot).apply {
            textLayerGroup.addLayer(this)
        }
    }

    private val textLayers = LayerGroup().apply {
        addChild(textLineLayerGroup)
        addChild(textLayerGroup)
    }

    /**
     * Properties go first, so each enabled lazy layer is created and already in its sub-group
     * before addLayers attaches the bundles.
     */
    init {
        updateLayerProperties(layerProperties)
        addLayers(order)
    }

    /**
     * An empty list leaves layerGroup with no children.
     */
    internal fun reorderLayers(order: List<ShapeType>) {
        // Remove the current groups and add them back in the new order
        layerGroup.clear()
        addLayers(order)
    }

    /**
     * Turning a flag off later does not remove a layer that already exists; that layer just stops
     * receiving updates. updateStyle runs once, after all five shape families are updated.
     */
    internal fun updateLayerProperties(layerProperties: OverlayLayerProperties) {
        updatePolygonProperties(layerProperties)
        updateLineProperties(layerProperties)
        updateCircleProperties(layerProperties)
        updateImageProperties(layerProperties)
        updateTextProperties(layerProperties)
        layerGroup.updateStyle()
    }

    private fun updateTextProperties(properties: OverlayLayerProperties) {
        // Reading textLineLayer here is what creates it. The placement is either centred on the
        // line or repeated along it, depending on textLineCentered.
        if (properties.hasTextLine) {
            textLineLayer.apply {
                applyTextProperties(this, properties)
                placement(if (properties.textLineCentered) {
                    SYMBOL_PLACEMENT_LINE_CENTER
                } else {
                    SYMBOL_PLACEMENT_LINE
                })
            }
        }
        if (properties.hasTextMarker) {
            applyTextProperties(textLayer, properties)
        }
    }

    private fun updateImageProperties(properties: OverlayLayerProperties) {
        // Each overlap flag drives both the allow-overlap and ignore-placement settings, so an
        // element that may overlap also does not block others.
        if (properties.hasImageMarker) {
            imageLayer.apply {
                imageOpacity(createOpacityExpression(properties, "opacity"))
                imageAllowOverlap(properties.imageOverlapEnabled)
                imagePadding(properties.imageCollisionPadding)
                imageIgnorePlacement(properties.imageOverlapEnabled)

                textContentAllowOverlap(properties.textOverlapEnabled)
                textContentIgnorePlacement(properties.textOverlapEnabled)
                imagePitchAlignment(IMAGE_PITCH_ALIGNMENT.valueFor(properties.pitchAlignment))
                textContentPitchAlignment(TEXT_PITCH_ALIGNMENT.valueFor(properties.pitchAlignment))
                imageRotationAlignment(IMAGE_ROTATION_ALIGNMENT.valueFor(properties.rotationAlignment))
                textContentRotationAlignment(TEXT_ROTATION_ALIGNMENT.valueFor(properties.rotationAlignment))
                // Icon size comes from each feature's "scale" property, passed through zoomScale
                // with the configured image scale.
                imageSize(zoomScale(get("scale"), properties.imageScale.scale))
            }
        }
    }

    /**
     * Both circle path fills read the feature's "fillOpacity", combined with layer opacity and
     * fade through the private createOpacityExpression.
     */
    private fun updateCircleProperties(properties: OverlayLayerProperties) {
        if (properties.hasCircleFill) {
            circlePathLayer.opacity(createOpacityExpression(properties, "fillOpacity"))
        }
        if (properties.hasCirclePattern) {
            circlePathPatternLayer.opacity(createOpacityExpression(properties, "fillOpacity"))
        }
        if (properties.hasCircleStroke) {
            circlePathStrokeLayer.apply {
                opacity(createOpacityExpression(properties, "strokeOpacity"))
                // Stroke width and blur are per-feature values scaled by zoom through circleScale.
                width(zoomScale(get("strokeWidth"), properties.circleScale.stroke))
                blur(zoomScale(get("blur"), properties.circleScale.strokeBlur))
            }
        }
        // The marker layer handles fill and stroke itself, so it takes both the fillOpacity and
        // strokeOpacity expressions.
        if (properties.hasCircleMarker) {
            circleMarkerLayer.apply {
                opacity(createOpacityExpression(properties, "fillOpacity"))
                strokeOpacity(createOpacityExpression(properties, "strokeOpacity"))
                pitchAlignment(CIRCLE_PITCH_ALIGNMENT.valueFor(properties.pitchAlignment))
                // A pitchScale of true picks the map value and false picks the viewport value.
                pitchScale(when(properties.pitchScale) {
                        true -> CIRCLE_PITCH_SCALE.map
                        false -> CIRCLE_PITCH_SCALE.viewport
                    }
                )
                // The radius uses circleRadiusZoomScale rather than the zoomScale used for the
                // other sizes.
                radius(circleRadiusZoomScale(get("radius"), properties.circleScale.radius))
                // The marker blur reads circleScale.strokeBlur, the same factor that the circle
                // path stroke blur uses.
                blur(zoomScale(get("blur"), properties.circleScale.strokeBlur))
                strokeWidth(zoomScale(get("strokeWidth"), properties.circleScale.stroke))
            }
        }
    }

    private fun updateLineProperties(properties: OverlayLayerProperties) {
        // The plain and patterned line layers receive identical settings. A change to one block
        // has to be mirrored in the other to keep them alike.
        if (properties.hasLine) {
            lineLayer.apply {
                opacity(createOpacityExpression(properties, "strokeOpacity"))
                cap(properties.lineCap.toMapbox())
                // A null dash array becomes an empty list.
                dashArray(properties.lineDashArray.orEmpty())
                offset(zoomScale(get("lineOffset"), properties.lineScale.offset))
                width(zoomScale(get("strokeWidth"), properties.lineScale.width))
                blur(zoomScale(get("blur"), properties.lineScale.blur))
            }
        }
        if (properties.hasLinePattern) {
            linePatternLayer.apply {
                opacity(createOpacityExpression(properties, "strokeOpacity"))
                cap(properties.lineCap.toMapbox())
                dashArray(properties.lineDashArray.orEmpty())
                offset(zoomScale(get("lineOffset"), properties.lineScale.offset))
                width(zoomScale(get("strokeWidth"), properties.lineScale.width))
                blur(zoomScale(get("blur"), properties.lineScale.blur))
            }
        }
    }

    /**
     * The flat fill, pattern and stroke layers use data-driven opacity expressions.
     */
    private fun updatePolygonProperties(properties: OverlayLayerProperties) {
        if (properties.hasPolygonFill) {
            polygonLayer.opacity(createOpacityExpression(properties, "fillOpacity"))
        }
        if (properties.hasPolygonPattern) {
            polygonPatternLayer.opacity(createOpacityExpression(properties, "fillOpacity"))
        }
        if (properties.hasPolygonStroke) {
            polygonStrokeLayer.apply {
                opacity(createOpacityExpression(properties, "strokeOpacity"))
                width(zoomScale(get("strokeWidth"), properties.polygonScale.strokeWidth))
                blur(zoomScale(get("blur"), properties.polygonScale.strokeBlur))
            }
        }
        if (properties.hasPolygonExtrusionFill) {
            // Extrusion opacity is a plain number with no per-feature value and no fade. For
            // example, extrusionOpacity 0.8 with layerOpacity 0.5 gives 0.4 for every extrusion.
            fillExtrusionLayer.opacity(properties.extrusionOpacity * properties.layerOpacity)
        }
        if (properties.hasPolygonExtrusionPattern) {
            fillExtrusionPatternLayer.opacity(properties.extrusionOpacity * properties.layerOpacity)
        }
    }

    /**
     * Binds the shared layer opacity and fade settings to one feature property. Callers then only
     * name the property, such as "fillOpacity" or "strokeOpacity".
     */
    private fun createOpacityExpression(properties: OverlayLayerProperties, featureProperty: String): Expression {
        return createOpacityExpression(
            properties.layerOpacity,
            properties.layerFadeIn,
            properties.layerFadeOut,
            get(featureProperty)
        )
    }

    /**
     * Shared by textLineLayer and textLayer, so both text layers stay configured alike apart from
     * placement. The text background image follows the same overlap flag as the text.
     */
    private fun applyTextProperties(layer: SymbolLayer, properties: OverlayLayerProperties) {
        layer.apply {
            imagePadding(properties.textCollisionPadding)
            textContentPadding(properties.textCollisionPadding)

            // Passing null instead of a feature getter leaves text opacity with only the layer
            // opacity and fades. The background image below, by contrast, also uses each feature's
            // "opacity".
            textContentOpacity(createOpacityExpression(properties.layerOpacity, properties.layerFadeIn, properties.layerFadeOut, null))

            imageOpacity(createOpacityExpression(properties, "opacity"))
            textContentAllowOverlap(properties.textOverlapEnabled)
            textContentIgnorePlacement(properties.textOverlapEnabled)
            textContentKeepUpright(properties.textKeepUpright)
            // Line height is one configured value turned into a literal, so it does not vary by
            // feature.
            textContentLineHeight(zoomScale(toLiteral(properties.textLineHeight), properties.textScale.lineHeight))

            imageAllowOverlap(properties.textOverlapEnabled)
            imageIgnorePlacement(properties.textOverlapEnabled)
            imagePitchAlignment(IMAGE_PITCH_ALIGNMENT.valueFor(properties.pitchAlignment))
            textContentPitchAlignment(TEXT_PITCH_ALIGNMENT.valueFor(properties.pitchAlignment))
            imageRotationAlignment(IMAGE_ROTATION_ALIGNMENT.valueFor(properties.rotationAlignment))
            textContentRotationAlignment(TEXT_ROTATION_ALIGNMENT.valueFor(properties.rotationAlignment))
            imageTextFit(properties.textFit.toMapbox())
            // The padding is passed in top, right, bottom, left order, so the list has to keep
            // that order.
            imageTextFitPadding(properties.textBackgroundPadding.let {
                listOf(it.top, it.right, it.bottom, it.left)
            })
            spacing(properties.textLineRepeat)
            // The background image size and the text metrics below each read a feature property
            // and scale it by zoom through textScale.
            imageSize(zoomScale(get("scale"), properties.textScale.backgroundScale))
            textContentSize(zoomScale(get("textSize"), properties.textScale.size))
            textContentLetterSpacing(zoomScale(get("letterSpacing"), properties.textScale.letterSpacing))
            textContentMaxWidth(zoomScale(get("textMaxWidth"), properties.textScale.maximumWidth))
            textContentHaloWidth(zoomScale(get("strokeWidth"), properties.textScale.strokeWidth))
        }
    }

    /**
     * Each ShapeType attaches its whole bundle, and the list order sets the order of the bundles.
     * For example, [TEXT, POLYGON] attaches the text bundle before the polygon bundle. The when
     * covers all five types, so each type in the list adds exactly one bundle.
     */
    private fun addLayers(order: List<ShapeType>) {
        order.forEach {
            when (it) {
                ShapeType.POLYGON -> layerGroup.addChild(polygonLayers)
                ShapeType.LINE -> layerGroup.addChild(lineLayers)
                ShapeType.CIRCLE -> layerGroup.addChild(circleLayers)
                ShapeType.IMAGE -> layerGroup.addChild(imageLayers)
                ShapeType.TEXT -> layerGroup.addChild(textLayers)
            }
        }
    }
}
