/*
 * addLayer calls setupLayer, which fills pangeaLayers and pangeaSources, and then adds both lists
 * to the map. removeLayer removes every entry by id and then calls clear. Composite layers set
 * parentLayer on the parts they build.
 */
package com.weather.mapsdk.layers

import com.weather.pangea.layer.Layer
import com.weather.pangea.source.Source

/**
 * Base of the SDK's layers: the engine's layers and sources it puts on a map.
 */
abstract class TWCMapSDKLayer {
    internal val pangeaLayers = mutableListOf<Layer>()
    internal val pangeaSources = mutableListOf<Source>()

    /** The layer this one is part of, if any. */
    internal var parentLayer: TWCMapSDKLayer? = null

    protected open var opacity: Double = 1.0

    /** Builds the engine's layers (and their sources) and returns the layers. */
    internal abstract fun setupLayer(): List<Layer>

    /** Releases what the layer holds once it is off the map. */
    abstract fun clear()
}
