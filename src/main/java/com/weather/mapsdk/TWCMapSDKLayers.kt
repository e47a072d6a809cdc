/*
 * Extension functions that put an SDK layer's engine sources and layers onto a Mapbox viewport and
 * take them off again, matching each one by its id.
 */
package com.weather.mapsdk

import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.pangea.mapbox.MapboxViewport

/**
 * Puts [layer] on [map]: prepares it, builds its engine layers, then adds its sources and layers.
 * Throws TWCMapException when the SDK is not authenticated.
 */
fun TWCMapSDK.addLayer(map: MapboxViewport, layer: TWCMapSDKLayer) {
    // Feature layers need a styler and local radar needs the context and viewport before
    // setupLayer can build them. Other layers need nothing here.
    when (layer) {
        is TWCMapSDKFeatureLayer -> layer.initStyler(context, map)
        is TWCMapSDKLocalRadarLayer -> layer.init(context, map)
    }
    layer.setupLayer()
    layer.pangeaSources.forEach { map.sources.add(it.id, it) }
    layer.pangeaLayers.forEach { map.layers.add(it.id, it) }
}

/**
 * Takes [layer]'s engine layers and sources off [map] and clears it.
 */
fun TWCMapSDK.removeLayer(map: MapboxViewport, layer: TWCMapSDKLayer) {
    // Layers are removed before their sources, the reverse of adding, so no layer is left on the
    // map with its source already gone.
    layer.pangeaLayers.forEach { map.layers.remove(it.id) }
    layer.pangeaSources.forEach { map.sources.remove(it.id) }
    layer.clear()
}
