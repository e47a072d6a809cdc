// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps

import android.content.Context
import android.widget.FrameLayout

class Plugin(val id: String)

data class MapOptions(val crossSourceCollisions: Boolean = true) {
    fun toBuilder() = Builder(this)

    class Builder(private var options: MapOptions = MapOptions()) {
        fun crossSourceCollisions(enabled: Boolean) = apply { options = options.copy(crossSourceCollisions = enabled) }
        fun build() = options
    }
}

class MapInitOptions(
    val context: Context,
    var mapOptions: MapOptions = MapOptions(),
    val cameraOptions: CameraOptions? = null,
    val plugins: List<Plugin> = defaultPluginList,
    val textureView: Boolean = false,
) {
    companion object {
        val defaultPluginList = listOf(
            "MAPBOX_LIFECYCLE_PLUGIN_ID", "MAPBOX_LOGO_PLUGIN_ID", "MAPBOX_ATTRIBUTION_PLUGIN_ID",
            "MAPBOX_COMPASS_PLUGIN_ID", "MAPBOX_SCALEBAR_PLUGIN_ID", "MAPBOX_LOCATION_COMPONENT_PLUGIN_ID",
        ).map(::Plugin)
    }
}

class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    /**
     * No rendering happens in this stub; the map only keeps camera and style state, where the real
     * MapView draws the map on screen.
     */
    private val mapboxMap = MapboxMap(mapInitOptions.mapOptions, mapInitOptions.cameraOptions)
    private val plugins = HashMap<String, Any>()

    fun getMapboxMap() = mapboxMap

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> plugin(id: String, create: () -> T): T = plugins.getOrPut(id, create) as T
}
