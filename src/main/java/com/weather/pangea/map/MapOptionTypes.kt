package com.weather.pangea.map

import com.weather.pangea.visual.Image

/**
 * An image given to a map by its options.
 */
typealias PangeaImage = Image

/**
 * The automation component applied to a map once it has loaded.
 */
class AutomationOptions

/**
 * The behaviors to apply to a map.
 */
class MapBehaviorsOptions
