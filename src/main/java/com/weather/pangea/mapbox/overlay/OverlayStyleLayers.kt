/*
 * Builds the Mapbox style layers that draw overlay features from one GeoJSON source. Each factory
 * pairs a layer kind with a filter from filterOf, puts the layer in the given slot, and binds its
 * paint and layout properties to feature properties through get. Fill, line and extrusion features
 * are split by whether they carry a "pattern" property. The plain layer of such a pair takes only
 * features without one and the textured layer only features with one, so each feature is drawn by
 * exactly one of the two.
 */
package com.weather.pangea.mapbox.overlay

import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.mapbox.internal.CircleLayer
import com.weather.pangea.mapbox.internal.FillExtrusionLayer
import com.weather.pangea.mapbox.internal.FillLayer
import com.weather.pangea.mapbox.internal.LineLayer
import com.weather.pangea.mapbox.internal.StyleLayer
import com.weather.pangea.mapbox.internal.SymbolLayer
import com.weather.pangea.mapbox.internal.get
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.zoom

/*
 * The layers draw the features MapboxShapeAdapter writes: each has a "type" and the zoom range it
 * shows in, and reads its colors and images from the feature properties.
 */

/**
 * Features of [type] shown at the current zoom; with [pattern] only those with (true) or without
 * (false) a "pattern".
 */
private fun filterOf(type: String, pattern: Boolean? = null): Expression {
    // Built once and used either as is or wrapped in "!", so both layers of a plain/textured pair
    // test the same property.
    val hasPattern = Expression.build("has", Value.valueOf("pattern"))
    // listOfNotNull drops the pattern test when pattern is null, so filterOf("circle") gives three
    // conditions and filterOf("line", true) gives four. Zoom is tested against a half-open range:
    // with minZoom 3 and maxZoom 10 a feature shows from zoom 3 up to, but not at, 10.
    return Expression.build(
        "all",
        *listOfNotNull(
            Expression.build("==", get("type"), toLiteral(type)),
            Expression.build(">=", zoom(), get("minZoom")),
            Expression.build("<", zoom(), get("maxZoom")),
            pattern?.let { if (it) hasPattern else Expression.build("!", hasPattern) },
        ).toTypedArray()
    )
}

/**
 * Returns the same layer with its own concrete type, so the factories can chain apply on it; a
 * null slot is passed to the layer unchanged.
 */
private fun <T : StyleLayer> T.inSlot(slot: String?) = apply { this.slot = slot }

/**
 * Passing false excludes patterned features, which createTexturedFillLayer draws instead.
 */
internal fun createFillLayer(id: String, source: String, type: String, slot: String?) =
    FillLayer(id, source, filterOf(type, false)).inSlot(slot).apply { set("fill-color", get("fillColor")) }

/**
 * The pattern image is named by the feature's "pattern" property, which the filter guarantees is
 * present.
 */
internal fun createTexturedFillLayer(id: String, source: String, type: String, slot: String?) =
    FillLayer(id, source, filterOf(type, true)).inSlot(slot).apply { set("fill-pattern", get("pattern")) }

/**
 * No pattern test here, so the outline is drawn for plain and patterned fills of the type alike.
 */
internal fun createStrokeLayer(id: String, source: String, type: String, slot: String?) =
    LineLayer(id, source, filterOf(type)).inSlot(slot).apply { set("line-color", get("strokeColor")) }

/**
 * The type is fixed to "extrusion", and the drawn height comes from each feature's "height"
 * property.
 */
internal fun createFillExtrusionLayer(id: String, source: String, slot: String?) =
    FillExtrusionLayer(id, source, filterOf("extrusion", false)).inSlot(slot).apply {
        set("fill-extrusion-color", get("fillColor"))
        set("fill-extrusion-height", get("height"))
    }

/**
 * Patterned counterpart of createFillExtrusionLayer, sharing its height binding.
 */
internal fun createFillExtrusionPatternLayer(id: String, source: String, slot: String?) =
    FillExtrusionLayer(id, source, filterOf("extrusion", true)).inSlot(slot).apply {
        set("fill-extrusion-pattern", get("pattern"))
        set("fill-extrusion-height", get("height"))
    }

/**
 * Only "line" features without a pattern, colored by "strokeColor".
 */
internal fun createLineLayer(id: String, source: String, slot: String?) =
    LineLayer(id, source, filterOf("line", false)).inSlot(slot).apply { set("line-color", get("strokeColor")) }

/**
 * Only "line" features with a pattern, which replaces the color.
 */
internal fun createTexturedLineLayer(id: String, source: String, slot: String?) =
    LineLayer(id, source, filterOf("line", true)).inSlot(slot).apply { set("line-pattern", get("pattern")) }

/**
 * Circles are not split by pattern; the fill and outline colors come from "fillColor" and
 * "strokeColor".
 */
internal fun createCircleLayer(id: String, source: String, slot: String?) =
    CircleLayer(id, source, filterOf("circle")).inSlot(slot).apply {
        set("circle-color", get("fillColor"))
        set("circle-stroke-color", get("strokeColor"))
    }

/**
 * Rotation, anchor and offset are read per feature, so each image can be placed differently.
 */
internal fun createImageLayer(id: String, source: String, slot: String?) =
    SymbolLayer(id, source, filterOf("image")).inSlot(slot).apply {
        set("icon-image", get("image"))
        set("icon-rotate", get("rotation"))
        set("icon-anchor", get("anchor"))
        set("icon-offset", get("offset"))
    }

/**
 * This factory and createTextLayer differ only in the type they filter on. Both also bind the text
 * halo to "strokeColor" and an icon image to "image".
 */
internal fun createTextLineLayer(id: String, source: String, slot: String?) =
    SymbolLayer(id, source, filterOf("textLine")).inSlot(slot).apply { setTextContent() }

internal fun createTextLayer(id: String, source: String, slot: String?) =
    SymbolLayer(id, source, filterOf("text")).inSlot(slot).apply { setTextContent() }

/**
 * The text, its look and its background image.
 */
private fun SymbolLayer.setTextContent() {
    set("text-field", get("text"))
    set("text-color", get("textColor"))
    set("text-halo-color", get("strokeColor"))
    set("text-font", get("font"))
    set("text-rotate", get("rotation"))
    set("text-anchor", get("anchor"))
    set("text-offset", get("offset"))
    set("text-justify", get("justify"))
    set("icon-image", get("image"))
}
