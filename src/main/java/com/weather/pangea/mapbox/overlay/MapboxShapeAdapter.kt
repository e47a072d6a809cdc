/*
 * Turns a ShapeLayer's overlays into a GeoJSON FeatureCollection string, in which each feature
 * carries its own style as properties, and into one OverlayLayerProperties that tells
 * DataDrivenLayers which sublayers to build. Setting mapboxStyle rebuilds the layer group, the
 * source throttle and the layers for the new style. The subscriptions made in init push fresh
 * features through the throttle and fresh properties into the layers. The last properties are
 * kept, so the layers are only touched when something differs. dispose ends the subscriptions
 * first and then clears the style state.
 */
package com.weather.pangea.mapbox.overlay

import com.google.gson.JsonArray
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry as GeoJsonGeometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Polygon
import com.mapbox.maps.Style
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Point
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.merge
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.Geometry
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.mapbox.internal.toMapbox
import com.weather.pangea.mapbox.toPoint
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.MultiCircleMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.ShapeType
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.LineStyle
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.TextStyle
import com.weather.pangea.visual.FontStyle
import com.weather.pangea.visual.FontWeight
import com.weather.pangea.visual.a
import com.weather.pangea.visual.copy

/**
 * Shape types from the bottom up.
 */
private val SHAPE_ORDER = listOf(ShapeType.POLYGON, ShapeType.LINE, ShapeType.CIRCLE, ShapeType.IMAGE, ShapeType.TEXT)

/**
 * Draws the overlays of a [ShapeLayer]: they are written as GeoJSON features into one source, which
 * [DataDrivenLayers] draws. Nothing is drawn while the layer is not visible.
 */
internal class MapboxShapeAdapter(
    private val map: AbstractMapboxViewport,
    private val layer: ShapeLayer,
) : MapboxAdapter {
    // Holds every layer this adapter creates and is exposed as layerNode.
    private val layerGroup = LayerGroup()
    // Shared by the throttle that writes the source and the layers that read it.
    private val sourceId = "${layer.id}_source"
    // Null while there is no style; the throttle on the next line follows the same rule.
    private var layers: DataDrivenLayers? = null
    private var throttle: SourceThrottle? = null
    // Computed at construction, so the first style gets current properties before any change
    // event.
    private var properties = createProperties()
    private val disposables = CompositeDisposable()

    override val layerNode: LayerNode
        get() = layerGroup

    // Without layers the slot is only stored, and it is handed over when the layers are created
    // under mapboxStyle.
    override var layerSlot: String? by PropertyDelegates.onChanged(null) { slot ->
        layers?.let {
            it.slot = slot
            layerGroup.updateStyle()
        }
    }

    override var mapboxStyle: Style? = null
        set(value) {
            // Setting the same style again does nothing.
            if (field != value) {
                field = value
                // Layers go before the source they draw.
                layerGroup.clear()
                // The old throttle is disposed before a new one is made, so only one throttle
                // writes to sourceId at a time.
                layers = null
                throttle?.dispose()
                // The new source starts with the current features instead of waiting for the next
                // change.
                throttle = value?.let { map.geojsonSourceThrottle(it, sourceId, createFeatures()) }
                if (value != null) {
                    // The layers get the current properties and slot; they are only created for a
                    // non-null style.
                    layers = DataDrivenLayers(layerGroup, layer.id, sourceId, SHAPE_ORDER, properties, layerSlot)
                }
            }
        }

    override val isDisposed: Boolean
        get() = disposables.isDisposed

    init {
        // A visibility change empties or refills the features, so both the features and the
        // properties are refreshed.
        disposables += merge(layer.overlaysChanged, layer.isVisibleChanged).subscribe {
            updateProperties()
            throttle?.update(createFeatures())
        }
        // These changes only affect layer-wide settings, so the features are left alone.
        disposables += merge(
            layer.effectiveOpacityChanged,
            layer.fadeInChanged,
            layer.fadeOutChanged,
            layer.imageOverlapEnabledChanged,
        ).subscribe { updateProperties() }
    }

    private fun updateProperties() {
        val newProperties = createProperties()
        // Data class equality skips an update when nothing changed.
        if (newProperties != properties) {
            properties = newProperties
            layers?.updateLayerProperties(newProperties)
        }
    }

    private fun createProperties(): OverlayLayerProperties {
        // Kinds come from every overlay, hidden ones included, so sublayers exist for overlays
        // that are currently filtered out.
        val kinds = layer.overlays.mapNotNull { it.kind() }.toSet()
        val styles = layer.overlays.map { it.style }
        // The first LineStyle supplies cap and dash for the whole layer, and the first TextStyle
        // supplies line height, fit and padding; when one is absent, the OverlayLayerProperties
        // defaults are used.
        val lineStyle = styles.firstNotNullOfOrNull { it as? LineStyle }
        val textStyle = styles.firstNotNullOfOrNull { it as? TextStyle }
        return OverlayLayerProperties(
            layerOpacity = layer.effectiveOpacity,
            layerFadeIn = layer.fadeIn,
            layerFadeOut = layer.fadeOut,
            hasPolygonFill = "polygon" in kinds,
            hasPolygonPattern = "polygon" in kinds && styles.any { (it as? ShapeStyle)?.fill?.pattern != null },
            hasPolygonStroke = "polygon" in kinds,
            hasLine = "line" in kinds,
            hasLinePattern = lineStyle != null && styles.any { (it as? LineStyle)?.pattern != null },
            hasCircleMarker = "circle" in kinds,
            hasImageMarker = "image" in kinds,
            hasTextMarker = "text" in kinds,
            lineCap = lineStyle?.cap ?: OverlayLayerProperties().lineCap,
            lineDashArray = lineStyle?.dashArray?.map { it.toDouble() },
            imageOverlapEnabled = layer.isImageOverlapEnabled,
            textLineHeight = textStyle?.lineHeight ?: OverlayLayerProperties().textLineHeight,
            textFit = textStyle?.fit ?: OverlayLayerProperties().textFit,
            textBackgroundPadding = textStyle?.padding ?: OverlayLayerProperties().textBackgroundPadding,
        )
    }

    /**
     * The layer kind drawing this overlay, null for a style it cannot draw.
     */
    private fun Overlay.kind(): String? = when (style) {
        is ImageStyle -> "image"
        is TextStyle -> "text"
        is LineStyle -> "line"
        is ShapeStyle -> if (geometry is GeoPoint || geometry is MultiGeoPoint) "circle" else "polygon"
        else -> null
    }

    // A hidden layer gives an empty collection, and hidden overlays and styles without a kind are
    // dropped; features are written in sortIndex order.
    private fun createFeatures(): String = FeatureCollection.fromFeatures(
        layer.overlays.takeIf { layer.isVisible }.orEmpty()
            .filter { it.isVisible }
            .sortedBy { it.sortIndex }
            .mapNotNull { it.toFeature() }
    ).toJson()

    private fun Overlay.toFeature(): Feature? {
        // Overlays without a drawable kind get no feature.
        val kind = kind() ?: return null
        return Feature.fromGeometry(geometry.toGeoJson()).apply {
            addStringProperty("type", kind)
            addStringProperty("id", id)
            // Mapbox zooms, one below engine zoom levels; the last level is shown up to the next.
            addNumberProperty("minZoom", zoomRange.first - 1)
            // The last level is passed unchanged, so a zoomRange of 3..10 becomes minZoom 2 and
            // maxZoom 10.
            addNumberProperty("maxZoom", zoomRange.last)
            when (val style = style) {
                is ImageStyle -> addImage(style)
                is TextStyle -> addText(style, (this@toFeature as? TextMarker)?.text.orEmpty())
                is LineStyle -> {
                    addStroke(style.color, style.opacity, style.width, style.blur)
                    addNumberProperty("lineOffset", style.offset)
                    style.pattern?.let { addStringProperty("pattern", it) }
                }
                is ShapeStyle -> {
                    addFill(style.fill)
                    // A shape without a stroke gets color 0 and zero opacity, width and blur.
                    style.stroke.let { addStroke(it?.color ?: 0, it?.opacity ?: 0.0, it?.width ?: 0.0, it?.blur ?: 0.0) }
                    // Only CircleMarker and MultiCircleMarker give a radius; other shapes get no
                    // radius property.
                    val radius = (this@toFeature as? CircleMarker)?.radius ?: (this@toFeature as? MultiCircleMarker)?.radius
                    radius?.let { addNumberProperty("radius", it) }
                }
            }
        }
    }

    private fun Feature.addFill(fill: FillStyle?) {
        // A missing fill writes color 0 with opacity 0.
        addStringProperty("fillColor", (fill?.color ?: 0).toMapbox())
        addNumberProperty("fillOpacity", fill?.opacity ?: 0.0)
        // A polygon's fill pattern uses the same "pattern" key as a line pattern.
        fill?.pattern?.let { addStringProperty("pattern", it) }
    }

    private fun Feature.addStroke(color: Int, opacity: Double, width: Double, blur: Double) {
        addStringProperty("strokeColor", color.toMapbox())
        addNumberProperty("strokeOpacity", opacity)
        addNumberProperty("strokeWidth", width)
        addNumberProperty("blur", blur)
    }

    private fun Feature.addImage(style: ImageStyle) {
        addStringProperty("image", style.source)
        addNumberProperty("opacity", style.opacity)
        addNumberProperty("scale", style.scale)
        addNumberProperty("rotation", style.rotation)
        // An anchor name such as BOTTOM_LEFT becomes "bottom-left".
        addStringProperty("anchor", style.anchor.name.lowercase().replace('_', '-'))
        addProperty("offset", style.offset.toJson())
    }

    private fun Feature.addText(style: TextStyle, text: String) {
        // The background image is written first, so the rotation, anchor and offset written below
        // replace its values under the same keys, while its image, opacity and scale stay.
        style.background?.let { addImage(it) }
        addStringProperty("text", text)
        // The text's own opacity goes into its color.
        addStringProperty("textColor", style.color.copy(a = style.opacity * style.color.a).toMapbox())
        addNumberProperty("textSize", style.size)
        addNumberProperty("letterSpacing", style.letterSpacing)
        addNumberProperty("textMaxWidth", style.maximumWidth)
        addStringProperty("strokeColor", (style.stroke?.color ?: 0).toMapbox())
        addNumberProperty("strokeWidth", style.stroke?.width ?: 0.0)
        addNumberProperty("rotation", style.rotation)
        addStringProperty("anchor", style.anchor.name.lowercase().replace('_', '-'))
        // Text offsets are in ems.
        addProperty("offset", Point(style.offset.x / style.size, style.offset.y / style.size).toJson())
        addStringProperty("justify", style.alignment.name.lowercase())
        // Bold and italic give "Bold Italic", neither gives "Regular", and the face is appended to
        // the family, or to "Open Sans", such as "Open Sans Bold".
        val face = listOfNotNull("Bold".takeIf { style.font.weight == FontWeight.BOLD }, "Italic".takeIf { style.font.style == FontStyle.ITALIC })
            .joinToString(" ").ifEmpty { "Regular" }
        addProperty("font", JsonArray().apply { add("${style.font.family ?: "Open Sans"} $face") })
    }

    // Written as a two-element array, x first.
    private fun Point.toJson() = JsonArray().apply {
        add(x)
        add(y)
    }

    // Polygons become lists of rings, and each ring is a list of points.
    private fun Geometry.toGeoJson(): GeoJsonGeometry = when (this) {
        is GeoPoint -> toPoint()
        is MultiGeoPoint -> MultiPoint.fromLngLats(points.map { it.toPoint() })
        is GeoLine -> LineString.fromLngLats(points.map { it.toPoint() })
        is MultiGeoLine -> MultiLineString.fromLngLats(lines.map { line -> line.points.map { it.toPoint() } })
        is GeoPolygon -> Polygon.fromLngLats(rings.map { ring -> ring.points.map { it.toPoint() } })
        is MultiGeoPolygon -> MultiPolygon.fromLngLats(polygons.map { polygon ->
            polygon.rings.map { ring -> ring.points.map { it.toPoint() } }
        })
    }

    override fun dispose() {
        // Subscriptions stop first, so no event can feed the throttle while setting the style to
        // null clears the layers and disposes the throttle.
        disposables.dispose()
        mapboxStyle = null
    }
}
