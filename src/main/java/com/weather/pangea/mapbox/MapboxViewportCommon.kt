/*
 * Holds helpers that every Mapbox viewport uses. These are a callback type for results that arrive
 * later, the camera easing, the wrapper that shows a Mapbox map view in the engine's map view,
 * renderer settings applied before a map exists, the projection mapping, and viewport creation
 * followed by automation. The settings are written before the map is created, and the callback
 * gets the viewport only after completeCreate.
 */
package com.weather.pangea.mapbox

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator
import com.mapbox.maps.MapView as MapboxMapView
import com.weather.pangea.core.localeFor
import com.weather.pangea.map.EngineView
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.internal.PROJECTION_GLOBE
import com.weather.pangea.mapbox.internal.PROJECTION_MERCATOR
import com.weather.pangea.mapbox.internal.mapboxFactory

/**
 * Receives the result of an operation that completes later.
 */
public fun interface Callback<in T> {
    /**
     * Called once with the result.
     */
    public fun onResult(result: T)
}

/**
 * Eases camera animations in and out.
 */
internal object StandardEasing : TimeInterpolator by AccelerateDecelerateInterpolator()

/**
 * Shows the Mapbox map view in the engine's map view.
 */
internal class MapboxEngineView(override val view: MapboxMapView) : EngineView

/**
 * What every Mapbox viewport shares.
 */
internal object MapboxViewportCommon {
    /**
     * Gives the renderer the language and world view of [options] before a map is created.
     */
    fun setupMapboxSettings(options: MapViewportOptions) {
        // A new settings service is made on each call.
        val settings = mapboxFactory.createMapboxSettingsService()
        // Falls back to the result of localeFor, so the language setting is always written.
        settings.setLocale(options.locale ?: localeFor("", ""))
        // The world view is written only when the options hold one.
        options.worldView?.let { settings.setWorldView(it) }
    }

    /**
     * The when covers every value of the enum, so a new projection does not compile until it is
     * mapped.
     */
    fun toMapbox(projection: MapProjection): Any = when (projection) {
        MapProjection.MERCATOR -> PROJECTION_MERCATOR
        MapProjection.GLOBE -> PROJECTION_GLOBE
    }
}

/**
 * Creates the viewport as [createMapboxViewport] does, applies the automation of [mapOptions] and
 * hands the viewport to [callback].
 */
internal fun createMapboxViewportAndApplyAutomation(
    mapView: MapView,
    accessToken: String,
    mapOptions: MapViewportOptions,
    mapboxOptions: MapboxViewportOptions,
    callback: Callback<MapboxViewport>,
) = createMapboxViewport(mapView, accessToken, mapOptions, mapboxOptions) { viewport ->
    viewport.completeCreate(mapOptions)
    // completeCreate runs first, so the callback only sees a viewport that has already applied the
    // options.
    callback.onResult(viewport)
}
