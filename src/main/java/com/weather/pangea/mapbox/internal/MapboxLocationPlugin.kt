/*
 * Extension functions that drive the renderer's location plugin, with every setting change made
 * inside updateSettings. configurePuck builds the puck images, opacity, accuracy ring and pulse
 * from one PuckConfiguration. The subscribe functions wrap plugin listeners in Disposables that
 * remove them again. moveIndicatorLayer restacks the indicator layer once the style holds it.
 * calculateFadeOpacity turns a zoom and two optional zoom ranges into an opacity.
 */
package com.weather.pangea.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.toGeoPoint

/**
 * The renderer's location plugin, which draws the puck.
 */
internal typealias MapboxLocationPlugin = LocationComponentPlugin

/**
 * The style layer id that moveIndicatorLayer looks up and moves.
 */
internal const val LOCATION_INDICATOR_LAYER = "mapbox-location-indicator-layer"
internal val PUCK_BEARING_HEADING = PuckBearing.HEADING
internal val PUCK_BEARING_COURSE = PuckBearing.COURSE

/**
 * One image of the puck: [bitmap], else the plugin's default image when [useDefault], else none.
 */
internal data class PuckImage(val bitmap: Bitmap?, val useDefault: Boolean) {
    /**
     * An explicit bitmap wins even when useDefault is false; otherwise PuckImage(null, true) gives
     * the default and PuckImage(null, false) gives null.
     */
    fun resolve(default: Bitmap?) = bitmap ?: default.takeIf { useDefault }
}

/**
 * Everything the puck is drawn with.
 */
internal data class PuckConfiguration(
    val opacity: Double,
    val accuracyRingColor: Int,
    val accuracyRingOutlineColor: Int,
    val accuracy: Boolean,
    val pulsingColor: Int,
    val pulsing: Boolean,
    val puckShadow: PuckImage,
    val idleImage: PuckImage,
    val bearingImage: PuckImage,
    val layerSlot: String?,
)

internal fun MapboxLocationPlugin.enable() = updateSettings { enabled = true }

internal fun MapboxLocationPlugin.disable() = updateSettings { enabled = false }

internal fun MapboxLocationPlugin.enableBearing() = updateSettings { puckBearingEnabled = true }

internal fun MapboxLocationPlugin.disableBearing() = updateSettings { puckBearingEnabled = false }

internal fun MapboxLocationPlugin.setBearingSource(source: PuckBearing) = updateSettings { puckBearing = source }

/**
 * Draws the puck as [configuration] says; null draws no puck, ring or pulse.
 */
internal fun MapboxLocationPlugin.configurePuck(configuration: PuckConfiguration?) = updateSettings {
    // A fresh default puck is built on each call, and its images are only used by PuckImages that
    // ask for the default.
    val default = createDefault2DPuck(withBearing = true)
    // With a null configuration every image is null and the opacity is 0, so nothing is drawn.
    locationPuck = LocationPuck2D(
        topImage = configuration?.idleImage?.resolve(default.topImage),
        bearingImage = configuration?.bearingImage?.resolve(default.bearingImage),
        shadowImage = configuration?.puckShadow?.resolve(default.shadowImage),
        opacity = (configuration?.opacity ?: 0.0).toFloat(),
    )
    // Comparing with true turns a null configuration into false.
    showAccuracyRing = configuration?.accuracy == true
    // Colors are written only when a configuration exists; with null the old colors stay, but the
    // ring and the pulse are switched off.
    configuration?.let {
        accuracyRingColor = it.accuracyRingColor
        accuracyRingBorderColor = it.accuracyRingOutlineColor
        pulsingColor = it.pulsingColor
    }
    pulsingEnabled = configuration?.pulsing == true
    // The slot is cleared when the configuration or its layerSlot is null.
    slot = configuration?.layerSlot
}

internal fun MapboxLocationPlugin.subscribeIndicatorPositionChanges(callback: (GeoPoint) -> Unit): Disposable {
    // Each reported position is turned into a GeoPoint before it reaches the callback.
    val listener = OnIndicatorPositionChangedListener { callback(it.toGeoPoint()) }
    addOnIndicatorPositionChangedListener(listener)
    // Disposing removes this exact listener instance; every call adds a new listener, so each
    // returned Disposable must be disposed on its own.
    return SimpleDisposable { removeOnIndicatorPositionChangedListener(listener) }
}

internal fun MapboxLocationPlugin.subscribeIndicatorBearingChanges(callback: (Double) -> Unit): Disposable {
    val listener = OnIndicatorBearingChangedListener { callback(it) }
    addOnIndicatorBearingChangedListener(listener)
    return SimpleDisposable { removeOnIndicatorBearingChangedListener(listener) }
}

/**
 * Moves the puck's layer in [style] below [belowId]; false when the style does not hold it yet.
 */
@Suppress("UnusedReceiverParameter")
internal fun MapboxLocationPlugin.moveIndicatorLayer(style: Style, belowId: String?): Boolean {
    // Nothing changes in this case, and the false result tells the caller that the move did not
    // happen.
    if (!style.styleLayerExists(LOCATION_INDICATOR_LAYER)) return false
    // Only the below id of the position is set.
    style.moveStyleLayer(LOCATION_INDICATOR_LAYER, LayerPosition(null, belowId, null))
    return true
}

/**
 * The opacity at [zoom] of a layer fading in over [fadeIn] and out over [fadeOut], from 0 to 1.
 */
internal fun calculateFadeOpacity(zoom: Double, fadeIn: DoubleRange?, fadeOut: DoubleRange?): Double {
    // A missing range counts as fully visible, 1.0.
    val fadingIn = fadeIn?.let { ramp(zoom, it.start, it.endInclusive) } ?: 1.0
    val fadingOut = fadeOut?.let { 1 - ramp(zoom, it.start, it.endInclusive) } ?: 1.0
    // The smaller value wins, so the stronger fade applies: with fadeIn 3..5 and fadeOut 8..10,
    // zoom 4 gives min(0.5, 1) = 0.5, and zoom 9 gives min(1, 0.5) = 0.5.
    return minOf(fadingIn, fadingOut)
}

/**
 * Linear from 0 at start to 1 at end, clamped to that range; an empty or reversed range becomes a
 * step at start, so start = end = 5 gives 1 at zoom 5 and 0 at zoom 4.9.
 */
private fun ramp(value: Double, start: Double, end: Double) =
    if (end > start) ((value - start) / (end - start)).coerceIn(0.0, 1.0) else if (value >= start) 1.0 else 0.0
