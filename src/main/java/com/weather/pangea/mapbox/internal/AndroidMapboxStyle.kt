/*
 * Extension functions on a Mapbox Style that read and write terrain, atmosphere, images,
 * projection and style-import config. They convert between Mapbox style property values and this
 * library's MapboxTerrain, MapboxSky and Image types. Readers query style properties, treat
 * undefined or missing values as absent, and fill any gaps with the terrain and sky defaults.
 * Writers build Mapbox style-extension objects and hand them to the Style in a single call. No
 * state is kept between calls, and every function works directly on the Style it receives.
 */
package com.weather.pangea.mapbox.internal

import com.mapbox.bindgen.Value
import com.mapbox.maps.ImageContent
import com.mapbox.maps.ImageStretches
import com.mapbox.maps.Style
import com.mapbox.maps.StylePropertyValueKind
import com.mapbox.maps.extension.style.atmosphere.generated.Atmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.removeAtmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.setAtmosphere
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName
import com.mapbox.maps.extension.style.projection.generated.Projection
import com.mapbox.maps.extension.style.projection.generated.setProjection
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.terrain.generated.removeTerrain
import com.mapbox.maps.extension.style.terrain.generated.setTerrain
import com.mapbox.maps.extension.style.terrain.generated.terrain
import com.mapbox.maps.extension.style.types.StyleTransition
import com.mapbox.maps.extension.style.types.transitionOptions
import com.mapbox.maps.extension.style.utils.unwrap
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.mapbox.derivedContent
import com.weather.pangea.mapbox.fromZoomValueToCalculatedColor
import com.weather.pangea.mapbox.fromZoomValueToCalculatedDouble
import com.weather.pangea.mapbox.sky.DEFAULT_HORIZON_BLEND
import com.weather.pangea.mapbox.sky.DEFAULT_HORIZON_COLOR
import com.weather.pangea.mapbox.sky.DEFAULT_HORIZON_RANGE
import com.weather.pangea.mapbox.sky.DEFAULT_SKY_COLOR
import com.weather.pangea.mapbox.sky.DEFAULT_SPACE_COLOR
import com.weather.pangea.mapbox.sky.DEFAULT_STAR_INTENSITY
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.DEFAULT_RANGE
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.mapbox.toMapboxImage
import com.weather.pangea.visual.Image

/**
 * Rebuilds a MapboxTerrain from the style's terrain. Returns null when no terrain source is set,
 * the source is not a raster DEM source, or the source has no URL.
 */
fun Style.getTerrain(): MapboxTerrain? {
    val sourceProperty = getStyleTerrainProperty("source")
    if (sourceProperty.kind == StylePropertyValueKind.UNDEFINED) {
        return null
    }
    val sourceId = sourceProperty.value.unwrapToTyped<String>()
    val source = getSourceAs<RasterDemSource>(sourceId) ?: return null
    val url = source.url ?: return null
    val exaggerationProperty = getStyleTerrainProperty("exaggeration")
    // Only a constant exaggeration is read; an expression-driven or missing value falls back to
    // 1.0.
    val exaggeration = if (exaggerationProperty.kind == StylePropertyValueKind.CONSTANT) {
        exaggerationProperty.unwrap<Double>()
    } else {
        1.0
    }
    // A missing zoom bound falls back to the default range, kept consistent with the bound that is present
    val minZoom = source.minzoom?.toInt()
        ?: source.maxzoom?.let { DEFAULT_RANGE.first.coerceAtMost(it.toInt()) }
        ?: DEFAULT_RANGE.first
    // Example: with only minzoom 12 set, maxZoom becomes DEFAULT_RANGE.last raised to at least 12,
    // so the range never ends below its start.
    val maxZoom = source.maxzoom?.toInt()
        ?: source.minzoom?.let { DEFAULT_RANGE.last.coerceAtLeast(it.toInt()) }
        ?: DEFAULT_RANGE.last
    return MapboxTerrain(url, exaggeration, source.tileSize?.toInt() ?: 514, IntRange(minZoom, maxZoom))
}


/**
 * Returns null only when all six atmosphere properties have null contents; otherwise each missing
 * piece is replaced by its sky default.
 */
fun Style.getSky(): MapboxSky? {
    val color = getStyleAtmosphereProperty("color").value.contents
    val highColor = getStyleAtmosphereProperty("high-color").value.contents
    val range = getStyleAtmosphereProperty("range").value.contents as? List<*>
    val spaceColor = getStyleAtmosphereProperty("space-color").value.contents
    val horizonBlend = getStyleAtmosphereProperty("horizon-blend").value.contents
    val starIntensity = getStyleAtmosphereProperty("star-intensity").value.contents
    if (color == null && highColor == null && spaceColor == null &&
        range == null && horizonBlend == null && starIntensity == null
    ) {
        return null
    }
    // Style values may arrive wrapped as a Value or an Expression. This lambda removes one layer
    // of either wrapper so the zoom helpers receive raw contents.
    val unwrapValue: (Any?) -> Any? = { (it as? Value)?.contents ?: (it as? Expression)?.contents }
    val horizonColor = fromZoomValueToCalculatedColor(color, unwrapValue) ?: DEFAULT_HORIZON_COLOR
    val skyColor = fromZoomValueToCalculatedColor(highColor, unwrapValue) ?: DEFAULT_SKY_COLOR
    val spaceColorValue = fromZoomValueToCalculatedColor(spaceColor, unwrapValue) ?: DEFAULT_SPACE_COLOR
    val horizonBlendValue = fromZoomValueToCalculatedDouble(horizonBlend, unwrapValue) ?: DEFAULT_HORIZON_BLEND
    val starIntensityValue = fromZoomValueToCalculatedDouble(starIntensity, unwrapValue) ?: DEFAULT_STAR_INTENSITY
    // The range is used only when it has exactly two entries, each expected to unwrap to a Double.
    // Both ends are divided by 20, so [1.0, 10.0] gives 0.05..0.5.
    val horizonRange = if (range != null && range.size == 2) {
        val start = unwrapValue(range.first()) as Double
        val end = (unwrapValue(range.last()) as Double) / 20
        DoubleRange(start / 20, end)
    } else {
        DEFAULT_HORIZON_RANGE
    }
    return MapboxSky(horizonBlendValue, skyColor, horizonColor, horizonRange, spaceColorValue, starIntensityValue)
}

/**
 * Registers the image under id and scales its stretch zones and content insets from bitmap pixels
 * by the same density factor that is passed as the image scale.
 */
fun Style.addImage(id: String, image: Image) {
    // Android bitmap densities are in dpi with 160 as the baseline, so a 320 dpi bitmap gives 2.0;
    // an unset density of 0 is treated as 1.0.
    val density = image.bitmap.run { if (density == 0) 1.0 else density / 160.0 }
    val scale = density.toFloat()

    val styleImage = image.bitmap.toMapboxImage()
    val horizontalStretchPixels = image.horizontalStretchablePixels.mapToStretches(density)
    val verticalStretchPixels = image.verticalStretchablePixels.mapToStretches(density)
    val contentInsets = image.derivedContent?.run {
        ImageContent(
            (left * density).toFloat(),
            (top * density).toFloat(),
            (right * density).toFloat(),
            (bottom * density).toFloat()
        )
    }
    // The false argument is the sdf flag, so the image is added as a plain colour image rather
    // than a signed distance field.
    addStyleImage(
        id,
        scale,
        styleImage,
        false, horizontalStretchPixels, verticalStretchPixels, contentInsets
    )
}

/**
 * Each pixel range becomes a stretch zone from first to last, scaled by density; at density 2.0
 * the range 2..5 becomes 4f to 10f.
 */
private fun Iterable<IntRange>.mapToStretches(density: Double): List<ImageStretches> {
    return map {
        ImageStretches(
            (it.first * density).toFloat(),
            it.last.toFloat() * density.toFloat()
        )
    }
}

fun Style.removeImageById(id: String) {
    removeStyleImage(id)
}

/**
 * Replaces the style's terrain with one bound to the given source id and a constant exaggeration.
 */
fun Style.setTerrain(source: String, exaggeration: Double) {
    val terrain = terrain(sourceId = source) {
        exaggeration(exaggeration)
    }
    setTerrain(terrain)
}

fun Style.removeTerrain() {
    removeTerrain()
}

/**
 * The argument must be one of the PROJECTION_ constants or another ProjectionName; any other
 * object fails the cast.
 */
fun Style.setProjection(projection: Any) {
    val newProjection = Projection(projection as ProjectionName)
    setProjection(newProjection)
}

fun Style.removeAtmosphere() {
    removeAtmosphere()
}

fun Style.setAtmosphere(
    color: Expression,
    highColor: Expression,
    horizonBlend: Expression,
    rangeStart: Double,
    rangeEnd: Double,
    spaceColor: Expression,
    starIntensity: Expression
) {
    // A zero-duration, zero-delay transition is attached to every property, so the new atmosphere
    // appears at once instead of animating from the previous one.
    val transition = MapboxTransition(0L, 0L)
    val atmosphere = Atmosphere()
    atmosphere.color(color)
    atmosphere.colorTransition(transition)
    atmosphere.highColor(highColor)
    atmosphere.highColorTransition(transition)
    atmosphere.horizonBlend(horizonBlend)
    atmosphere.horizonBlendTransition(transition)
    // Range is stored as a two-element list of start and end, which is the shape getSky accepts
    // when reading it back.
    atmosphere.range(listOf(rangeStart, rangeEnd))
    atmosphere.rangeTransition(transition)
    atmosphere.spaceColor(spaceColor)
    atmosphere.spaceColorTransition(transition)
    atmosphere.starIntensity(starIntensity)
    atmosphere.starIntensityTransition(transition)

    setAtmosphere(atmosphere)
}

/**
 * The three setters differ only in the Value type they wrap, so the import config receives a
 * string, a boolean or a number.
 */
fun Style.setImportProperty(importId: String, config: String, value: String) {
    setStyleImportConfigProperty(importId, config, Value.valueOf(value))
}

fun Style.setImportProperty(importId: String, config: String, value: Boolean) {
    setStyleImportConfigProperty(importId, config, Value.valueOf(value))
}

fun Style.setImportProperty(importId: String, config: String, value: Double) {
    setStyleImportConfigProperty(importId, config, Value.valueOf(value))
}

/**
 * Returns null when the property is absent, undefined or not a string.
 */
fun Style.getImportProperty(importId: String, config: String): String? =
    resolveImportProperty(this, importId, config) as? String

fun Style.getImportProperty(importId: String, config: String, defaultValue: Boolean): Boolean =
    resolveImportProperty(this, importId, config) as? Boolean ?: defaultValue

/**
 * Any Number is accepted, so an integer config value of 3 is returned as 3.0; absent or
 * non-numeric values give defaultValue.
 */
fun Style.getImportProperty(importId: String, config: String, defaultValue: Double): Double =
    (resolveImportProperty(this, importId, config) as? Number)?.toDouble() ?: defaultValue

/**
 * Collapses both a failed lookup and an UNDEFINED property to null, so the typed getters need only
 * a type check and a default.
 */
private fun resolveImportProperty(style: Style, importId: String, config: String): Any? {
    val property = style.getStyleImportConfigProperty(importId, config).value ?: return null
    if (property.kind == StylePropertyValueKind.UNDEFINED) return null
    return property.value.contents
}

/**
 * Maps each config key in the import schema to its default, keeping only defaults that are
 * strings. Boolean or numeric defaults are left out, and an unreadable schema yields an empty map.
 */
fun Style.getImportConfigDefaults(importId: String): Map<String, String> {
    val schema = getStyleImportSchema(importId).value?.contents as? Map<*, *> ?: return emptyMap()
    val defaults = mutableMapOf<String, String>()
    for ((configKey, schemaValue) in schema) {
        val optionsMap = (schemaValue as? Value)?.contents as? Map<*, *>
        val defaultValue = (optionsMap?.get("default") as? Value)?.contents as? String
        if (defaultValue != null && configKey is String) {
            defaults[configKey] = defaultValue
        }
    }
    return defaults
}

/**
 * Exposed as Any; setProjection casts them back to ProjectionName.
 */
val PROJECTION_MERCATOR: Any = ProjectionName.MERCATOR
val PROJECTION_GLOBE: Any = ProjectionName.GLOBE

/**
 * Builds a StyleTransition with the given duration and delay in milliseconds; setAtmosphere uses
 * it with both values set to 0.
 */
fun MapboxTransition(
    durationMillis: Long,
    delayMillis: Long
): StyleTransition = transitionOptions {
    duration(durationMillis)
    delay(delayMillis)
}

/**
 * Ids of all current style layers, in the order styleLayers reports them.
 */
val Style.layerIds: List<String> get() =
    styleLayers.map { it.id }


fun Style.destroy() {
}
