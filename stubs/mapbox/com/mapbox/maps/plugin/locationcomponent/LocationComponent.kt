// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin.locationcomponent

import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing

private const val INDICATOR_LAYER = "mapbox-location-indicator-layer"

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

private fun square(color: Int) = Bitmap.createBitmap(IntArray(24 * 24) { color }, 24, 24, Bitmap.Config.ARGB_8888)

fun createDefault2DPuck(withBearing: Boolean = false) = LocationPuck2D(
    topImage = square(0xFF1E88E5.toInt()),
    bearingImage = if (withBearing) square(0xFF1565C0.toInt()) else null,
    shadowImage = square(0x40000000),
)

class LocationComponentPlugin internal constructor(private val mapView: MapView) {
    var enabled = false
    var puckBearingEnabled = false
    var puckBearing = PuckBearing.HEADING
    var locationPuck = createDefault2DPuck()
    var showAccuracyRing = false
    var accuracyRingColor = 0x4D89CFF0
    var accuracyRingBorderColor = 0x4D89CFF0
    var pulsingEnabled = false
    var pulsingColor = 0xFF4AA1FF.toInt()
    var slot: String? = null
    private val positionListeners = mutableListOf<OnIndicatorPositionChangedListener>()
    private val bearingListeners = mutableListOf<OnIndicatorBearingChangedListener>()
    private val locationListener = LocationListener(::onLocation)
    private var listening = false

    init {
        mapView.getMapboxMap().styleLoadedListeners += { apply() }
    }

    fun updateSettings(block: LocationComponentPlugin.() -> Unit) {
        block()
        apply()
    }

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners += listener
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners -= listener
    }

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners += listener
    }

    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners -= listener
    }

    private fun apply() {
        val style = mapView.getMapboxMap().style
        if (enabled && style != null && !style.styleLayerExists(INDICATOR_LAYER)) {
            style.addStyleLayer(Value(mapOf("id" to Value(INDICATOR_LAYER), "type" to Value("location-indicator"))), null)
        }
        if (enabled) style?.setStyleLayerProperty(INDICATOR_LAYER, "slot", Value(slot ?: ""))
        if (!enabled) style?.removeStyleLayer(INDICATOR_LAYER)
        if (enabled != listening) listen(enabled)
    }

    private fun listen(start: Boolean) {
        val manager = mapView.context.getSystemService(LocationManager::class.java) ?: return
        try {
            if (start) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
                listening = true
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let(::onLocation)
            } else {
                manager.removeUpdates(locationListener)
                listening = false
            }
        } catch (e: SecurityException) {
            listening = false
        }
    }

    private fun onLocation(location: Location) {
        val point = Point.fromLngLat(location.longitude, location.latitude)
        positionListeners.toList().forEach { it.onIndicatorPositionChanged(point) }
        if (puckBearingEnabled && location.hasBearing()) {
            bearingListeners.toList().forEach { it.onIndicatorBearingChanged(location.bearing.toDouble()) }
        }
    }
}

val MapView.location: LocationComponentPlugin get() = plugin("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID") { LocationComponentPlugin(this) }
