/*
 * Builds two SUN raster sources and two raster layers for its type: observed first, then future.
 * Each layer shares its source's id. setupLayer checks authentication and reads the SUN key and
 * product set from the options holder. Opacity can be set before setup, which uses it for new
 * layers, or afterwards, when the setter pushes it to the built layers. The companion functions
 * identify the two kinds of layer by the suffix of their id.
 */
package com.weather.mapsdk.layers

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.source.raster.SunRasterSourceOptions

/**
 * A national raster layer: the SUN observed and future layers of [type].
 */
class TWCMapSDKRasterLayer(val type: TWCMapSDKRasterLayerType) : TWCMapSDKLayer() {

    /**
     * The value goes to the layers already built. setupLayer reads the current value when it
     * creates new ones.
     */
    public override var opacity: Double = 1.0
        set(value) {
            field = value
            pangeaLayers.forEach { it.opacity = value }
        }

    companion object {
        private const val OBSERVED = "_observed"
        private const val FUTURE = "_future"

        /**
         * For example, raster_Radar_observed is an observed layer and raster_Radar_future is a
         * future one.
         */
        internal fun isObservedLayer(id: String) = id.endsWith(OBSERVED)

        internal fun isFutureLayer(id: String) = id.endsWith(FUTURE)
    }

    /**
     * Throws TWCMapException if unauthenticated or the SUN API key is absent.
     */
    override fun setupLayer(): List<Layer> {
        // The SDK must be authenticated before the options are read. The non-null cast then
        // expects MapOptions in the holder.
        if (!TWCMapSDK.isAuthenticated()) throw TWCMapException("MapSDK is not authenticated.")
        val mapOptions = TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions
        val sunApiKey = mapOptions.sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
        // For Radar this loop produces raster_Radar_observed, built on product "radar", and
        // raster_Radar_future, built on "radarFcst". A null product set is passed as an empty
        // string.
        for ((productKey, suffix) in listOf(type.observedProductKey to OBSERVED, type.futureProductKey to FUTURE)) {
            val id = "raster_${type.name}$suffix"
            val source = SunRasterSource(
                productKey,
                mapOptions.sunProductSet.orEmpty(),
                sunApiKey,
                TWCMapSDK.httpClient,
                SunRasterSourceOptions().apply { this.id = id }
            )
            pangeaSources.add(source)
            // The layer id matches its source id, which lets removeLayer remove both by that id.
            pangeaLayers.add(RasterLayer(source, id = id, opacity = opacity))
        }
        return pangeaLayers
    }

    override fun clear() {
    }
}
