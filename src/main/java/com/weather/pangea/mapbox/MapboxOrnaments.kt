/*
 * Ornaments backed by a renderer plugin, plus the options and defaults that ornaments start from.
 * At construction, a plugin ornament passes the plugin's current enabled state, anchor and offset
 * to its base. After that, it writes show, hide and move straight to the plugin. The option
 * classes only hold starting values, and MapboxOrnamentDefaults holds the renderer's own
 * placement.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Point
import com.weather.pangea.mapbox.internal.MapboxOrnamentPlugin
import com.weather.pangea.visual.Anchor

/**
 * An ornament that a renderer plugin shows, hides and places.
 */
abstract class MapboxPluginOrnament internal constructor(
    private val plugin: MapboxOrnamentPlugin
) : MapboxOrnament(plugin.enabled, plugin.anchor, plugin.offset) {
    /**
     * Showing and hiding go through the plugin's enabled flag.
     */
    override fun show() {
        plugin.enabled = true
    }

    override fun hide() {
        plugin.enabled = false
    }

    /**
     * Placement is left entirely to the plugin.
     */
    override fun move(anchor: Anchor, offset: Point) = plugin.move(anchor, offset)
}

/**
 * The Mapbox logo.
 */
class MapboxLogo internal constructor(plugin: MapboxOrnamentPlugin) : MapboxPluginOrnament(plugin)

/**
 * The attribution button.
 */
class MapboxAttribution internal constructor(plugin: MapboxOrnamentPlugin) : MapboxPluginOrnament(plugin)

/**
 * How an ornament starts: shown or not, and where. A null [anchor] or [offset] keeps the renderer's.
 */
open class MapboxOrnamentOptions internal constructor() {
    /**
     * Starts shown.
     */
    var isEnabled: Boolean = true
    var anchor: Anchor? = null
    var offset: Point? = null
}

/**
 * Has no settings beyond the shared ones.
 */
class MapboxLogoOptions : MapboxOrnamentOptions()

/**
 * Has no settings beyond the shared ones.
 */
class MapboxAttributionOptions : MapboxOrnamentOptions()

/**
 * Adds the compass's own setting.
 */
class MapboxCompassOptions : MapboxOrnamentOptions() {
    /**
     * Whether the compass hides while the map faces north.
     */
    var hideWhenNotRotated: Boolean = false
}

/**
 * Adds the scale bar's units.
 */
class MapboxScaleBarOptions : MapboxOrnamentOptions() {
    /**
     * Metric or imperial units; null keeps the renderer's.
     */
    var usingMetricUnits: Boolean? = null
}

/**
 * The renderer's own placement of the ornaments, read before any options are applied.
 */
data class MapboxOrnamentDefaults(
    val attributionAnchor: Anchor,
    val attributionOffset: Point,
    val logoAnchor: Anchor,
    val logoOffset: Point,
    val compassAnchor: Anchor,
    val compassOffset: Point,
    val scaleBarAnchor: Anchor,
    val scaleBarOffset: Point,
    val scaleBarMetric: Boolean,
)
