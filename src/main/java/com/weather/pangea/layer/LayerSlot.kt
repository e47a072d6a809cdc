package com.weather.pangea.layer

/**
 * The position of a layer relative to the basemap's own layers.
 */
enum class LayerSlot { BOTTOM, MIDDLE, TOP }
