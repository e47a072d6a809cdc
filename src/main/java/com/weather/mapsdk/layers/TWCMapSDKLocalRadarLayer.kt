/*
 * Combines national radar with one LocalRadarLayer child per site in the radar status held by
 * TWCMapSDK.optionsHolder. All children share the national layer they are given. init must run
 * before setupLayer, and addLayer keeps that order. After setup, activeRadarSiteId marks which
 * child is active, and animationMode tells the active child, or else the first, to rebuild its
 * animator. The frame caches can be written only from module code and are public to read.
 */
package com.weather.mapsdk.layers

import android.content.Context
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapSDKAnimatorCallback
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.pangea.layer.Layer
import com.weather.pangea.mapbox.MapboxViewport
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Local radar: national radar plus one [LocalRadarLayer] per site of the radar status. The site
 * whose id is [activeRadarSiteId] shows its local frames; "radar" or any other id shows national
 * radar only.
 */
class TWCMapSDKLocalRadarLayer(
    animationMode: TWCMapSDKAnimationMode = TWCMapSDKAnimationMode.PAST_FUTURE,
    private val sweepArmImageType: SweepArmImageType? = null,
    private val sweepArmImageColor: String? = null
) : TWCMapSDKLayer() {

    /**
     * These are lateinit properties, so setupLayer throws UninitializedPropertyAccessException if
     * init has not run first.
     */
    private lateinit var context: Context
    private lateinit var mapboxViewport: MapboxViewport
    private val children = mutableListOf<LocalRadarLayer>()

    /**
     * This value is read only when setupLayer builds national radar. Changing it later does not
     * reach layers that are already built.
     */
    var userOpacity: Double = 1.0
    var callback: OnTWCMapSDKAnimatorCallback? = null
    val animatorInfoState = MutableStateFlow(AnimatorInfo())
    val animatorProgressState = MutableStateFlow(0f)
    var futureListCache: List<Long> = emptyList()
        internal set
    var pastListCache: List<Long> = emptyList()
        internal set

    /** Changing the mode rebuilds the timeline. */
    var animationMode: TWCMapSDKAnimationMode = animationMode
        set(value) {
            // The active child is reconfigured, or the first child when none is active. For
            // example, with sites A and B and neither active, A's animator is reconfigured. With
            // no children yet, the mode is only stored.
            field = value
            (children.firstOrNull { it.isActive } ?: children.firstOrNull())?.configureAnimator()
        }

    var activeRadarSiteId: String? = "radar"
        set(value) {
            field = value
            // Each child compares its own siteId with the new value. "radar", null or an unknown
            // id therefore deactivates every child. Only children that already exist are affected.
            children.forEach { it.isActive = it.localRadar.siteId == value }
        }

    /** Whether a site shows its local frames; the other children then leave the timeline alone. */
    internal val hasActiveSite get() = children.any { it.isActive }

    internal fun init(context: Context, mapboxViewport: MapboxViewport) {
        this.context = context
        this.mapboxViewport = mapboxViewport
    }

    /**
     * Builds national radar and one child per radar site (init, then setupLayer), national
     * layers first.
     */
    override fun setupLayer(): List<Layer> {
        // National radar is built first, so its layers and sources come first in the lists and are
        // added to the map before the site layers.
        val nRadar = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        nRadar.opacity = userOpacity
        // nRadar.setupLayer throws TWCMapException when the SDK is unauthenticated or has no SUN
        // key. In that case this layer's lists stay unchanged.
        pangeaLayers.addAll(nRadar.setupLayer())
        pangeaSources.addAll(nRadar.pangeaSources)
        // The as? cast gives null when the holder has no radar status or holds another type. Only
        // national radar is built then.
        val status = TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions] as? RadarStatusResponse
        status?.radars?.forEach { site ->
            val child = LocalRadarLayer(context, site, nRadar, sweepArmImageType, sweepArmImageColor)
            // parentLayer is set before the child's init and setupLayer, so it is already in place
            // while the child is built.
            child.parentLayer = this
            child.init(mapboxViewport)
            pangeaLayers.addAll(child.setupLayer())
            pangeaSources.addAll(child.pangeaSources)
            children.add(child)
        }
        // This applies the id chosen before the children existed, because the setter only reaches
        // children present at the time it runs.
        children.forEach { it.isActive = it.localRadar.siteId == activeRadarSiteId }
        return pangeaLayers
    }

    override fun clear() {
        // Only the children hold state to release; TWCMapSDKRasterLayer.clear does nothing.
        children.forEach { it.clear() }
    }
}
