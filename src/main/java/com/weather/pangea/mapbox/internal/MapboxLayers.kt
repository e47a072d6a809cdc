/*
 * Represents style layers as nodes of the layer tree; each layer keeps its properties and writes
 * them into Mapbox. The typed setters record a property under its Mapbox name and mark it changed.
 * Adding a layer to a style writes the whole layer at once, below a given layer. After that,
 * updateStyle writes only the properties changed since the last write. Removing a layer from the
 * style keeps its properties, so it can be added again with all of them. The alignment constants
 * supply the two accepted values of the pitch and rotation alignment properties.
 */
package com.weather.pangea.mapbox.internal

import com.mapbox.bindgen.Value
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.types.StyleTransition
import com.weather.pangea.mapbox.LayerNode

/**
 * The two values of a Mapbox alignment property.
 */
class MapboxAlignment internal constructor(val map: String, val viewport: String) {
    /**
     * The value aligning with the map when [alignedToMap], else with the viewport.
     */
    fun valueFor(alignedToMap: Boolean): String = if (alignedToMap) map else viewport
}

/**
 * One instance serves all six properties, because each takes the same two values.
 */
private val MAP_OR_VIEWPORT = MapboxAlignment("map", "viewport")
val CIRCLE_PITCH_ALIGNMENT: MapboxAlignment = MAP_OR_VIEWPORT
val CIRCLE_PITCH_SCALE: MapboxAlignment = MAP_OR_VIEWPORT
val IMAGE_PITCH_ALIGNMENT: MapboxAlignment = MAP_OR_VIEWPORT
val IMAGE_ROTATION_ALIGNMENT: MapboxAlignment = MAP_OR_VIEWPORT
val TEXT_PITCH_ALIGNMENT: MapboxAlignment = MAP_OR_VIEWPORT
val TEXT_ROTATION_ALIGNMENT: MapboxAlignment = MAP_OR_VIEWPORT
/**
 * Values for SymbolLayer.placement.
 */
const val SYMBOL_PLACEMENT_LINE: String = "line"
const val SYMBOL_PLACEMENT_LINE_CENTER: String = "line-center"

/**
 * A Mapbox style layer of [type] drawing [source]. It keeps its properties and writes them into the
 * style it is added to; later changes are written by [updateStyle].
 */
open class StyleLayer internal constructor(
    val id: String,
    private val type: String,
    private val source: String,
    private val filter: Expression?,
) : LayerNode() {
    /**
     * The latest value for each Mapbox property name, kept in the order the names were first set.
     */
    private val properties = LinkedHashMap<String, Value>()
    /**
     * Names set since the layer was last written. It is a set, so a property set twice is written
     * once.
     */
    private val changed = LinkedHashSet<String>()
    /**
     * The style the layer is in, or null when it is in none.
     */
    private var addedTo: Style? = null

    /**
     * Also recorded as the slot property, so it is written with the layer. A null slot is recorded
     * as an empty string value.
     */
    var slot: String? = null
        set(value) {
            field = value
            set("slot", Value.valueOf(value ?: ""))
        }

    /**
     * Nothing reaches Mapbox here; addToStyle or updateStyle writes the value.
     */
    internal fun set(name: String, value: Value) {
        properties[name] = value
        changed += name
    }

    internal fun set(name: String, value: Double) = set(name, Value.valueOf(value))

    internal fun set(name: String, value: Boolean) = set(name, Value.valueOf(value))

    internal fun set(name: String, value: String) = set(name, Value.valueOf(value))

    /**
     * Stores a list of number values, as dash arrays and padding need.
     */
    internal fun set(name: String, value: List<Double>) = set(name, Value(value.map { Value.valueOf(it) }))

    /**
     * Stored under the name plus -transition. A transition for raster-contrast becomes
     * raster-contrast-transition, with its duration and delay.
     */
    internal fun set(name: String, value: StyleTransition) =
        set("$name-transition", Value(mapOf("duration" to Value(value.duration), "delay" to Value(value.delay))))

    /**
     * A single layer is its own bottom, but only while it is in a style.
     */
    override val bottomId: String?
        get() = id.takeIf { addedTo != null }

    override fun addToStyle(style: Style, belowId: String?) {
        addedTo = style
        // Works on a copy, so id, type, source and filter are not stored as properties. These four
        // override any property of the same name.
        val layer = HashMap(properties)
        layer["id"] = Value.valueOf(id)
        layer["type"] = Value.valueOf(type)
        layer["source"] = Value.valueOf(source)
        filter?.let { layer["filter"] = it }
        // Inserted below belowId; with null, Mapbox adds the layer on top.
        style.addStyleLayer(Value(layer), LayerPosition(null, belowId, null))
        // Every property was just written in full, so nothing is left pending.
        changed.clear()
    }

    override fun clearStyle() {
        // Removed only if the style still holds a layer with this id.
        addedTo?.takeIf { it.styleLayerExists(id) }?.removeStyleLayer(id)
        // bottomId becomes null after this.
        addedTo = null
    }

    override fun updateStyle() {
        // Only the changed names are written. When the layer is out of a style, the changes are
        // still cleared from the set, but the values stay in properties, so the next addToStyle
        // writes them.
        addedTo?.let { style -> changed.forEach { style.setStyleLayerProperty(id, it, properties.getValue(it)) } }
        changed.clear()
    }
}

class FillLayer internal constructor(id: String, source: String, filter: Expression?) :
    StyleLayer(id, "fill", source, filter) {
    fun opacity(opacity: Expression) = set("fill-opacity", opacity)
}

class FillExtrusionLayer internal constructor(id: String, source: String, filter: Expression?) :
    StyleLayer(id, "fill-extrusion", source, filter) {
    /**
     * Takes a plain number, unlike the expression setters of the other layers.
     */
    fun opacity(opacity: Double) = set("fill-extrusion-opacity", opacity)
}

class LineLayer internal constructor(id: String, source: String, filter: Expression?) :
    StyleLayer(id, "line", source, filter) {
    fun opacity(opacity: Expression) = set("line-opacity", opacity)
    fun cap(cap: String) = set("line-cap", cap)
    /**
     * Uses the list setter.
     */
    fun dashArray(dashArray: List<Double>) = set("line-dasharray", dashArray)
    fun offset(offset: Expression) = set("line-offset", offset)
    fun width(width: Expression) = set("line-width", width)
    fun blur(blur: Expression) = set("line-blur", blur)
}

class CircleLayer internal constructor(id: String, source: String, filter: Expression?) :
    StyleLayer(id, "circle", source, filter) {
    fun opacity(opacity: Expression) = set("circle-opacity", opacity)
    fun strokeOpacity(opacity: Expression) = set("circle-stroke-opacity", opacity)
    /**
     * Takes the values of CIRCLE_PITCH_ALIGNMENT; pitchScale takes those of CIRCLE_PITCH_SCALE.
     */
    fun pitchAlignment(alignment: String) = set("circle-pitch-alignment", alignment)
    fun pitchScale(scale: String) = set("circle-pitch-scale", scale)
    fun radius(radius: Expression) = set("circle-radius", radius)
    fun blur(blur: Expression) = set("circle-blur", blur)
    fun strokeWidth(width: Expression) = set("circle-stroke-width", width)
}

/**
 * A symbol layer: an image (icon) and a text content per feature.
 */
class SymbolLayer internal constructor(id: String, source: String, filter: Expression?) :
    StyleLayer(id, "symbol", source, filter) {
    /**
     * Takes a placement string such as SYMBOL_PLACEMENT_LINE.
     */
    fun placement(placement: String) = set("symbol-placement", placement)
    fun spacing(spacing: Double) = set("symbol-spacing", spacing)
    /**
     * The image setters write Mapbox icon properties, and the text content setters write text
     * properties.
     */
    fun imageOpacity(opacity: Expression) = set("icon-opacity", opacity)
    fun imageAllowOverlap(allow: Boolean) = set("icon-allow-overlap", allow)
    fun imageIgnorePlacement(ignore: Boolean) = set("icon-ignore-placement", ignore)
    fun imagePadding(padding: Double) = set("icon-padding", padding)
    /**
     * Takes the values of IMAGE_PITCH_ALIGNMENT, and the next setter takes those of
     * IMAGE_ROTATION_ALIGNMENT.
     */
    fun imagePitchAlignment(alignment: String) = set("icon-pitch-alignment", alignment)
    fun imageRotationAlignment(alignment: String) = set("icon-rotation-alignment", alignment)
    fun imageSize(size: Expression) = set("icon-size", size)
    fun imageTextFit(fit: String) = set("icon-text-fit", fit)
    /**
     * Stored as a list of numbers.
     */
    fun imageTextFitPadding(padding: List<Double>) = set("icon-text-fit-padding", padding)
    fun textContentOpacity(opacity: Expression) = set("text-opacity", opacity)
    fun textContentAllowOverlap(allow: Boolean) = set("text-allow-overlap", allow)
    fun textContentIgnorePlacement(ignore: Boolean) = set("text-ignore-placement", ignore)
    fun textContentPadding(padding: Double) = set("text-padding", padding)
    /**
     * Takes the values of TEXT_PITCH_ALIGNMENT, and the next setter takes those of
     * TEXT_ROTATION_ALIGNMENT.
     */
    fun textContentPitchAlignment(alignment: String) = set("text-pitch-alignment", alignment)
    fun textContentRotationAlignment(alignment: String) = set("text-rotation-alignment", alignment)
    fun textContentKeepUpright(keepUpright: Boolean) = set("text-keep-upright", keepUpright)
    fun textContentLineHeight(lineHeight: Expression) = set("text-line-height", lineHeight)
    fun textContentSize(size: Expression) = set("text-size", size)
    fun textContentLetterSpacing(spacing: Expression) = set("text-letter-spacing", spacing)
    fun textContentMaxWidth(width: Expression) = set("text-max-width", width)
    fun textContentHaloWidth(width: Expression) = set("text-halo-width", width)
}

/**
 * Raster layers have no filter.
 */
class RasterLayer internal constructor(id: String, source: String) : StyleLayer(id, "raster", source, null) {
    /**
     * Takes a plain number.
     */
    fun emissiveStrength(strength: Double) = set("raster-emissive-strength", strength)
    fun brightnessMin(value: Expression) = set("raster-brightness-min", value)
    /**
     * Each transition setter pairs with the value setter of the same property and is written as
     * that property's -transition.
     */
    fun brightnessMinTransition(transition: StyleTransition) = set("raster-brightness-min", transition)
    fun brightnessMax(value: Expression) = set("raster-brightness-max", value)
    fun brightnessMaxTransition(transition: StyleTransition) = set("raster-brightness-max", transition)
    fun contrast(value: Expression) = set("raster-contrast", value)
    fun contrastTransition(transition: StyleTransition) = set("raster-contrast", transition)
    fun elevation(value: Expression) = set("raster-elevation", value)
    fun elevationTransition(transition: StyleTransition) = set("raster-elevation", transition)
    fun hue(value: Expression) = set("raster-hue-rotate", value)
    fun hueTransition(transition: StyleTransition) = set("raster-hue-rotate", transition)
    fun saturation(value: Expression) = set("raster-saturation", value)
    fun saturationTransition(transition: StyleTransition) = set("raster-saturation", transition)
    /**
     * Takes a resampling string such as the ones Interpolation.toMapboxRaster gives.
     */
    fun interpolation(resampling: String) = set("raster-resampling", resampling)
    fun opacity(opacity: Expression) = set("raster-opacity", opacity)
}
