// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.sources

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContribution
import com.mapbox.maps.extension.style.StyleProperties
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource

abstract class Source(val sourceId: String) : StyleProperties(), StyleContribution {
    override fun bindTo(style: Style) = style.addStyleSource(sourceId, toValue())
}

@PublishedApi
internal fun Style.sourceOf(sourceId: String): Source? {
    @Suppress("UNCHECKED_CAST")
    val properties = getStyleSourceProperties(sourceId).value?.contents as? Map<String, Value> ?: return null
    // Only raster-dem sources are rebuilt here, so any other type gives null, unlike the real SDK.
    val source = when (properties["type"]?.contents) {
        "raster-dem" -> RasterDemSource(sourceId)
        else -> return null
    }
    return source.apply { this.properties.putAll(properties) }
}

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = sourceOf(sourceId) as? T

fun Style.addSource(source: Source) = source.bindTo(this)
