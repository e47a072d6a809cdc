/*
 * Builds the Pangea layer for one weather feature type, drawing features from a SUN feature source
 * keyed by the type's product key. initStyler has to run before setupLayer, because setupLayer
 * hands the styler chosen there into the layer options and otherwise passes null. setupLayer
 * checks authentication and the SUN API key held in the shared map options, and throws
 * TWCMapException when either is missing. It then records the new layer in the inherited
 * pangeaLayers list, which resetLightningLocation walks later to move the lightning filter circle.
 */
package com.weather.mapsdk.layers

import android.content.Context

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.filter.TWCMapSDKFeatureFilter
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.styler.TWCMapSDKDefaultStyler
import com.weather.mapsdk.styler.TWCMapSDKEarthquakeStyler
import com.weather.mapsdk.styler.TWCMapSDKLightningStyler
import com.weather.mapsdk.styler.TWCMapSDKStormCellsStyler
import com.weather.mapsdk.styler.TWCMapSDKTempPlotsStyler
import com.weather.mapsdk.styler.TWCMapSDKTropicalTracksStyler
import com.weather.mapsdk.utils.LocationHelper
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.toMiles
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions

class TWCMapSDKFeatureLayer(
        val type: TWCMapSDKFeatureLayerType
        ):TWCMapSDKLayer() {
    public override var opacity: Double = 1.0

    private var mapStyler: TWCMapSDKDefaultStyler? = null

    companion object {
        /**
         * Joins the product key and the enum constant name, so Lightning yields
         * feature_<productKey>_Lightning; because constant names are unique, each type gets its
         * own id.
         */
        internal fun getFeatureLayerId(layerType : TWCMapSDKFeatureLayerType) : String {
            return "feature_${layerType.productKey()}_${layerType.name}"
        }
    }
    override fun clear() {
    }

    /**
     * Every feature layer type gets a styler built on the map's viewport; the two test types reuse
     * the live storm-cell and tropical-track stylers, the tropical one with its extra flag set to
     * true.
     */
    internal fun initStyler(context: Context, mapboxViewport: MapboxViewport) {
        mapStyler = when (type){
            TWCMapSDKFeatureLayerType.Earthquakes -> TWCMapSDKEarthquakeStyler(context,mapboxViewport)
            TWCMapSDKFeatureLayerType.TemperaturePlots -> TWCMapSDKTempPlotsStyler(context,mapboxViewport)
            TWCMapSDKFeatureLayerType.Lightning -> TWCMapSDKLightningStyler(context,mapboxViewport)
            TWCMapSDKFeatureLayerType.StormCells -> TWCMapSDKStormCellsStyler(context,mapboxViewport)
            TWCMapSDKFeatureLayerType.TestStormCells -> TWCMapSDKStormCellsStyler(context,mapboxViewport)
            TWCMapSDKFeatureLayerType.TropicalTracks -> TWCMapSDKTropicalTracksStyler(context,mapboxViewport)
            TWCMapSDKFeatureLayerType.TestTropicalTracks -> TWCMapSDKTropicalTracksStyler(context,mapboxViewport,true)
        }
    }

    override fun setupLayer(): List<Layer> {
        // If not authenticated or missing API key, throw exception
        if (!TWCMapSDK.isAuthenticated()) throw TWCMapException("MapSDK is not authenticated.")

        // The unchecked cast throws if the options holder has no MapOptions entry or holds another
        // type under that key.
        val mapOptions =
            TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions
        val sunApiKey = mapOptions.sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
        val sourceOptions = SunFeatureSourceOptions()
        // Only earthquake and test storm-cell sources are marked with infinite validity; every
        // other type keeps the default source options.
        if(type == TWCMapSDKFeatureLayerType.Earthquakes
                || type == TWCMapSDKFeatureLayerType.TestStormCells) {
            sourceOptions.withValidity(Validity.INFINITE)
        }
        val source = SunFeatureSource(
                this.type.productKey(),
                sunApiKey,
                TWCMapSDK.httpClient,
                sourceOptions
        )
        // Animation is off and the id comes from getFeatureLayerId, so the same type always yields
        // the same layer id.
        val layerOptions = FeatureLayerOptions()
                .withIsAnimate(false)
                .withId(getFeatureLayerId(type))
                .withFeatureStyler(mapStyler)

        // Lightning alone is filtered to a 100-mile circle around the type's own geoPoint;
        // resetLightningLocation can later replace that circle.
        if(type == TWCMapSDKFeatureLayerType.Lightning) {
            val radius = 100.0.toMiles()
            val circle = GeoCircle(type.geoPoint, radius)
            layerOptions.withFeatureFilterer(TWCMapSDKFeatureFilter(circle))
        }

        val newLayers = mutableListOf<Layer>()
        FeatureLayer(source, layerOptions).let {
            // Image overlap is enabled for every type except the two tropical track types.
            it.isImageOverlapEnabled =
                    type != TWCMapSDKFeatureLayerType.TropicalTracks &&
                            type != TWCMapSDKFeatureLayerType.TestTropicalTracks
            newLayers += it
        }
        // Each call appends to pangeaLayers, so calling setupLayer twice leaves two layers there.
        pangeaLayers.addAll(newLayers)
        return newLayers
    }

    /**
     * Takes longitude first, as GeoPoint does. Invalid coordinates are ignored
     * without error.
     */
    fun resetLightningLocation(
        longitudeDegrees: Double,
        latitudeDegrees: Double
    ) {

        // Nothing happens unless the pair passes validation; then every FeatureLayer in
        // pangeaLayers, not only lightning ones, has its filter swapped for a new 100-mile circle
        // centred on the given point.
        if (LocationHelper.isValidLatLong(longitudeDegrees, latitudeDegrees)) {
            for (it in pangeaLayers) {
                if( it is FeatureLayer) {
                    val radius = 100.0.toMiles()
                    val circle = GeoCircle(GeoPoint(longitudeDegrees, latitudeDegrees), radius)
                    it.setFeatureFilterer(TWCMapSDKFeatureFilter(circle))
                }
            }
        }
    }
}
