/*
 * Creates the Mapbox map view, the settings service and raster layers, all through one shared
 * factory. The access token is set globally before each map view is made. The settings service
 * writes the label language and the world view into Mapbox's non-persistent settings.
 */
package com.weather.pangea.mapbox.internal

import android.content.Context
import com.mapbox.bindgen.Value
import com.mapbox.common.MapboxOptions
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.weather.pangea.map.WorldView
import java.util.Locale

/**
 * Creates the renderer's objects on Android.
 */
internal class AndroidMapboxFactory {
    fun createMapView(accessToken: String, context: Context, options: MapInitOptions): MapView {
        // The token is global to Mapbox, so it is set before the view is built, and it applies to
        // every later map.
        MapboxOptions.accessToken = accessToken
        return MapView(context, options)
    }

    /**
     * Returns a new service on each call.
     */
    fun createMapboxSettingsService() = MapboxSettingsService()

    fun createRasterLayer(layerId: String, source: String) = RasterLayer(layerId, source)
}

/**
 * The renderer settings for the language and world view of the map labels.
 */
internal class MapboxSettingsService {
    /**
     * Writes to the non-persistent storage type.
     */
    private val settings = SettingsServiceFactory.getInstance(SettingsServiceStorageType.NON_PERSISTENT)

    fun setLocale(locale: Locale) {
        // Written as a BCP 47 tag, so Locale("en", "US") gives "en-US".
        settings.set(LANGUAGE_KEY, Value.valueOf(locale.toLanguageTag()))
    }

    fun setWorldView(worldView: WorldView) {
        // Writes the world view's code as given.
        settings.set(WORLD_VIEW_KEY, Value.valueOf(worldView.code))
    }

    /**
     * The setting keys that Mapbox reads.
     */
    private companion object {
        const val LANGUAGE_KEY = "com.mapbox.maps.language"
        const val WORLD_VIEW_KEY = "com.mapbox.maps.worldview"
    }
}

/**
 * One shared instance for the module.
 */
internal val mapboxFactory = AndroidMapboxFactory()

/**
 * Returns the shared instance.
 */
internal fun getAndroidMapboxFactory() = mapboxFactory
