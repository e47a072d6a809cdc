// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.maps.extension.style.sources.Source

class RasterDemSource(sourceId: String) : Source(sourceId) {
    init {
        set("type", "raster-dem")
    }

    val url get() = properties["url"]?.contents as String?
    val tileSize get() = (properties["tileSize"]?.contents as Number?)?.toLong()
    val minzoom get() = (properties["minzoom"]?.contents as Number?)?.toLong()
    val maxzoom get() = (properties["maxzoom"]?.contents as Number?)?.toLong()

    fun url(value: String) = apply { set("url", value) }
    /**
     * This stub takes an Int; the Mapbox builder's tileSize takes a Long, defaulting to 512.
     */
    fun tileSize(value: Int) = apply { set("tileSize", value.toLong()) }
    fun minzoom(value: Long) = apply { set("minzoom", value) }
    fun maxzoom(value: Long) = apply { set("maxzoom", value) }
}

fun rasterDemSource(id: String, block: RasterDemSource.() -> Unit) = RasterDemSource(id).apply(block)
