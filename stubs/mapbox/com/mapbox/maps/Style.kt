// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.types.StyleTransition

class Style internal constructor(val styleURI: String, private val map: MapboxMap?) {
    private class RasterSource(val options: CustomRasterSourceOptions) {
        val status = LinkedHashMap<CanonicalTileID, CustomRasterSourceTileStatus>()
        val tiles = LinkedHashMap<CanonicalTileID, Image?>()
    }

    private val layers = mutableListOf<MutableMap<String, Value>>()
    private val sources = LinkedHashMap<String, MutableMap<String, Value>>()
    private val rasterSources = LinkedHashMap<String, RasterSource>()
    private val images = LinkedHashMap<String, Image>()
    private val terrain = LinkedHashMap<String, Value>()
    private val atmosphere = LinkedHashMap<String, Value>()
    private val projection = LinkedHashMap<String, Value>()
    private val imports = LinkedHashMap<String, MutableMap<String, Value>>()
    var styleTransition: StyleTransition? = null

    val styleLayers: List<StyleObjectInfo>
        get() = layers.map { StyleObjectInfo(it.id.orEmpty(), it["type"]?.contents as? String ?: "") }

    private val Map<String, Value>.id get() = this["id"]?.contents as? String
    private fun layer(layerId: String) = layers.firstOrNull { it.id == layerId }

    private fun insertIndex(position: LayerPosition?): Int {
        position?.above?.let { id -> layers.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { return it + 1 } }
        position?.below?.let { id -> layers.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { return it } }
        return position?.at?.coerceIn(0, layers.size) ?: layers.size
    }

    @Suppress("UNCHECKED_CAST")
    private fun Value.asMap() = LinkedHashMap(contents as? Map<String, Value> ?: emptyMap())

    /**
     * Failures here are silent: a duplicate or id-less layer is ignored and nothing is returned,
     * where the real style returns an Expected carrying the error.
     */
    fun addStyleLayer(parameters: Value, position: LayerPosition?) {
        val layer = parameters.asMap()
        if (layer.id != null && layer(layer.id!!) == null) layers.add(insertIndex(position), layer)
    }

    fun moveStyleLayer(layerId: String, position: LayerPosition?) {
        val layer = layer(layerId) ?: return
        layers.remove(layer)
        layers.add(insertIndex(position), layer)
    }

    fun removeStyleLayer(layerId: String) {
        layers.removeAll { it.id == layerId }
    }

    fun styleLayerExists(layerId: String) = layer(layerId) != null

    fun setStyleLayerProperty(layerId: String, property: String, value: Value) {
        layer(layerId)?.set(property, value)
    }

    fun getStyleLayerProperty(layerId: String, property: String) = layer(layerId).property(property)

    fun addStyleSource(sourceId: String, properties: Value) {
        sources.putIfAbsent(sourceId, properties.asMap())
    }

    fun removeStyleSource(sourceId: String) {
        sources.remove(sourceId)
        rasterSources.remove(sourceId)
    }

    fun styleSourceExists(sourceId: String) = sourceId in sources

    fun setStyleSourceProperty(sourceId: String, property: String, value: Value) {
        sources[sourceId]?.set(property, value)
    }

    fun getStyleSourceProperty(sourceId: String, property: String) = sources[sourceId].property(property)

    fun getStyleSourceProperties(sourceId: String): Expected<String, Value> =
        sources[sourceId]?.let { Expected(null, Value(it.toMap())) } ?: Expected("Source $sourceId is not in the style", null)

    fun addStyleCustomRasterSource(sourceId: String, options: CustomRasterSourceOptions) {
        if (sourceId in sources) return
        sources[sourceId] = linkedMapOf("type" to Value("custom-raster"))
        rasterSources[sourceId] = RasterSource(options)
        requestRasterTiles()
    }

    fun setStyleCustomRasterSourceTileData(sourceId: String, tiles: List<CustomRasterSourceTileData>) {
        rasterSources[sourceId]?.tiles?.putAll(tiles.map { it.tileId to it.image })
    }

    fun getStyleCustomRasterSourceTileData(sourceId: String): Map<CanonicalTileID, Image?> =
        rasterSources[sourceId]?.tiles?.toMap() ?: emptyMap()

    /**
     * Tile status changes reach the client at once, on the caller's thread, each time the camera
     * moves or a repaint is asked for, rather than from the renderer.
     */
    internal fun requestRasterTiles() {
        val map = map ?: return
        for (source in rasterSources.values.toList()) {
            val options = source.options
            val cover = map.tileCover(TileCoverOptions(options.tileSize, options.minZoom, options.maxZoom, true), null).toSet()
            val changes = cover.filter { source.status[it] != CustomRasterSourceTileStatus.REQUIRED }
                .map { it to CustomRasterSourceTileStatus.REQUIRED } +
                source.status.filterKeys { it !in cover }.map { (id, status) ->
                    id to if (status == CustomRasterSourceTileStatus.REQUIRED) CustomRasterSourceTileStatus.OPTIONAL
                    else CustomRasterSourceTileStatus.NOT_NEEDED
                }
            changes.forEach { (id, status) ->
                if (status == CustomRasterSourceTileStatus.NOT_NEEDED) source.status.remove(id) else source.status[id] = status
            }
            changes.forEach { (id, status) -> options.client.onTileStatusChanged(id, status) }
        }
    }

    /**
     * Only the image is stored; scale, sdf, stretches and content are ignored, though the real
     * style renders with them.
     */
    fun addStyleImage(
        imageId: String, scale: Float, image: Image, sdf: Boolean,
        stretchX: List<ImageStretches>, stretchY: List<ImageStretches>, content: ImageContent?,
    ) {
        images[imageId] = image
    }

    fun removeStyleImage(imageId: String) {
        images.remove(imageId)
    }

    fun getStyleImage(imageId: String) = images[imageId]

    fun setStyleTerrain(properties: Value) = terrain.replaceWith(properties)

    fun getStyleTerrainProperty(property: String) = terrain.property(property)

    fun setStyleAtmosphere(properties: Value) = atmosphere.replaceWith(properties)

    fun getStyleAtmosphereProperty(property: String) = atmosphere.property(property)

    fun setStyleProjection(properties: Value) = projection.replaceWith(properties)

    fun getStyleProjectionProperty(property: String) = projection.property(property)

    fun setStyleImportConfigProperty(importId: String, config: String, value: Value) {
        imports.getOrPut(importId) { LinkedHashMap() }[config] = value
    }

    fun getStyleImportConfigProperty(importId: String, config: String): Expected<String, StylePropertyValue> =
        imports[importId]?.let { Expected(null, it.property(config)) } ?: Expected("Import $importId is not in the style", null)

    /**
     * A known import always gets an empty schema in this stub; the real style returns the schema
     * the imported style declares.
     */
    fun getStyleImportSchema(importId: String): Expected<String, Value> =
        if (importId in imports) Expected(null, Value(emptyMap<String, Value>())) else Expected("Import $importId is not in the style", null)

    private fun MutableMap<String, Value>.replaceWith(properties: Value) {
        clear()
        putAll(properties.asMap())
    }

    private fun Map<String, Value>?.property(name: String): StylePropertyValue {
        val value = this?.get(name) ?: return StylePropertyValue(Value(null), StylePropertyValueKind.UNDEFINED)
        return StylePropertyValue(
            value,
            when {
                name.endsWith("-transition") -> StylePropertyValueKind.TRANSITION
                value is Expression && value.contents is List<*> -> StylePropertyValueKind.EXPRESSION
                else -> StylePropertyValueKind.CONSTANT
            },
        )
    }
}
