/*
 * Maps each feature layer to the key that productKey() returns. TestStormCells and
 * TestTropicalTracks return the same keys as their live layers.
 */
package com.weather.mapsdk.enums

import com.weather.pangea.geography.GeoPoint

/**
 * Feature layers with their SUN product keys; the test variants share the live products.
 */
enum class TWCMapSDKFeatureLayerType(private val productKey: String) {
    Earthquakes("earthquakes"),
    TemperaturePlots("tempPlots"),
    Lightning("lightning"),
    StormCells("stormCells"),
    TestStormCells("stormCells"),
    TropicalTracks("tropicalTracks"),
    TestTropicalTracks("tropicalTracks");

    /** Centre of the area a lightning layer shows (longitude, latitude). */
    var geoPoint: GeoPoint = GeoPoint(-98.5795, 39.8283)

    fun productKey(): String = productKey
}
