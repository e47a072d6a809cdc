/*
 * Only Radar exists. Its observed key is "radar" and its future key is "radarFcst". It loops back
 * 120 minutes and ahead 360, with frames at least 300 s apart in the past and 900 s in the future.
 */
package com.weather.mapsdk.enums

import com.weather.mapsdk.layers.TWCLooping

/**
 * National raster layers with their SUN observed and future product keys and their looping.
 */
enum class TWCMapSDKRasterLayerType(
    internal val observedProductKey: String,
    internal val futureProductKey: String,
    private val looping: TWCLooping
) {
    Radar("radar", "radarFcst", TWCLooping(120, 360, 300, 900));

    fun looping(): TWCLooping = looping
}
