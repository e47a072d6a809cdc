/*
 * Registers the lightning icon once, at construction. It then draws every feature as that icon,
 * unrotated, at the centre of the feature's bounds.
 */
package com.weather.mapsdk.styler

import android.content.Context
import com.weather.mapsdk.R
import com.weather.pangea.data.Feature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay

/**
 * Draws each lightning strike with the lightning icon.
 */
internal class TWCMapSDKLightningStyler(context: Context, mapboxViewport: MapboxViewport) : TWCMapSDKDefaultStyler() {
    init {
        addImages(context, mapboxViewport, mapOf("lightning" to R.drawable.map_lightning))
    }

    override fun style(feature: Feature): List<Overlay> = listOf(marker(feature, "lightning"))
}
