/*
 * Converts between Anchor values and the gravity-and-margin settings of the renderer's ornament
 * plugins, and wraps the logo, attribution, compass and scale bar plugins in one base class. Reads
 * come straight from the plugin's settings object, while writes go through the update lambda,
 * which each subclass binds to its plugin's updateSettings. An offset is one signed point. Whether
 * the anchor is on the right or the bottom decides which margin holds each part of the offset, so
 * calculateOffset and the calculateMargin functions undo each other.
 */
package com.weather.pangea.mapbox.internal

import android.view.Gravity
import com.mapbox.maps.plugin.DistanceUnits
import com.mapbox.maps.plugin.OrnamentSettings
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.weather.pangea.core.Point
import com.weather.pangea.visual.Anchor

/**
 * isRight and isBottom choose whether the x and y offsets live in the far-side margins.
 */
private val Anchor.isRight get() = this == Anchor.TOP_RIGHT || this == Anchor.RIGHT || this == Anchor.BOTTOM_RIGHT
private val Anchor.isBottom get() = this == Anchor.BOTTOM_LEFT || this == Anchor.BOTTOM || this == Anchor.BOTTOM_RIGHT

/**
 * The anchor of an ornament placed with the Android [gravity].
 */
internal fun gravityToAnchor(gravity: Int): Anchor {
    // Masking splits the gravity into its two axes; START and END also land on LEFT and RIGHT,
    // because the horizontal mask drops the relative-direction bit.
    val vertical = gravity and Gravity.VERTICAL_GRAVITY_MASK
    val horizontal = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
    val row = when (vertical) {
        Gravity.TOP -> 0
        Gravity.BOTTOM -> 2
        else -> 1
    }
    val column = when (horizontal) {
        Gravity.LEFT -> 0
        Gravity.RIGHT -> 2
        else -> 1
    }
    // The index counts anchors in rows of three, top to bottom and then left to right, so BOTTOM
    // with RIGHT gives row 2, column 2, entry 8.
    return Anchor.entries[row * 3 + column]
}

/**
 * The Android gravity placing an ornament at this anchor.
 */
internal fun Anchor.toGravity(): Int {
    // This reverses gravityToAnchor through the ordinal; START and END are written, and they read
    // back as columns 0 and 2.
    val vertical = when (ordinal / 3) {
        0 -> Gravity.TOP
        2 -> Gravity.BOTTOM
        else -> Gravity.CENTER_VERTICAL
    }
    val horizontal = when (ordinal % 3) {
        0 -> Gravity.START
        2 -> Gravity.END
        else -> Gravity.CENTER_HORIZONTAL
    }
    return vertical or horizontal
}

/**
 * The offset of an ornament at [anchor] from its margins: positive x to the right, positive y down.
 */
internal fun calculateOffset(
    anchor: Anchor,
    marginLeft: Float,
    marginTop: Float,
    marginRight: Float,
    marginBottom: Float,
) = Point(
    (if (anchor.isRight) -marginRight else marginLeft).toDouble(),
    (if (anchor.isBottom) -marginBottom else marginTop).toDouble(),
)

/**
 * The margin functions keep the side away from the offset at 0; BOTTOM_RIGHT with offset (-10,
 * -20) gives marginRight 10, marginBottom 20 and left and top 0, and calculateOffset turns that
 * back into (-10, -20).
 */
internal fun Anchor.calculateMarginLeft(offsetX: Double) = if (isRight) 0f else offsetX.toFloat()

internal fun Anchor.calculateMarginRight(offsetX: Double) = if (isRight) -offsetX.toFloat() else 0f

internal fun Anchor.calculateMarginTop(offsetY: Double) = if (isBottom) 0f else offsetY.toFloat()

internal fun Anchor.calculateMarginBottom(offsetY: Double) = if (isBottom) -offsetY.toFloat() else 0f

/**
 * The visibility and place of an ornament drawn by a renderer plugin, changed through [update].
 */
internal abstract class MapboxOrnamentPlugin(
    private val settings: OrnamentSettings,
    private val update: (OrnamentSettings.() -> Unit) -> Unit,
) {
    /**
     * Writes go through update so the plugin applies the change; reads use the settings directly.
     */
    var enabled: Boolean
        get() = settings.enabled
        set(value) = update { enabled = value }

    /**
     * Read again from the plugin's position on every access, so a gravity set elsewhere is
     * reflected here.
     */
    val anchor: Anchor
        get() = gravityToAnchor(settings.position)

    val offset: Point
        get() = with(settings) { calculateOffset(anchor, marginLeft, marginTop, marginRight, marginBottom) }

    /**
     * All four margins are rewritten, so a margin left from an earlier anchor on the other side is
     * reset to 0.
     */
    fun move(anchor: Anchor, offset: Point) = update {
        position = anchor.toGravity()
        marginLeft = anchor.calculateMarginLeft(offset.x)
        marginTop = anchor.calculateMarginTop(offset.y)
        marginRight = anchor.calculateMarginRight(offset.x)
        marginBottom = anchor.calculateMarginBottom(offset.y)
    }
}

/**
 * The plugin serves both as the settings that are read and as the target of updateSettings for
 * writes.
 */
internal class MapboxLogoPlugin(plugin: LogoPlugin) : MapboxOrnamentPlugin(plugin, { plugin.updateSettings(it) })

internal class MapboxAttributionPlugin(plugin: AttributionPlugin) :
    MapboxOrnamentPlugin(plugin, { plugin.updateSettings(it) })

internal class MapboxCompassPlugin(private val plugin: CompassPlugin) :
    MapboxOrnamentPlugin(plugin, { plugin.updateSettings(it) }) {
    /**
     * Whether the compass hides while the map faces north.
     */
    var hideOnNorth: Boolean
        get() = plugin.fadeWhenFacingNorth
        set(value) = plugin.updateSettings { fadeWhenFacingNorth = value }
}

internal class MapboxScaleBarPlugin(private val plugin: ScaleBarPlugin) :
    MapboxOrnamentPlugin(plugin, { plugin.updateSettings(it) }) {
    // Any unit other than METRIC reads as false, and setting false writes IMPERIAL.
    var usesMetricUnits: Boolean
        get() = plugin.distanceUnits == DistanceUnits.METRIC
        set(value) = plugin.updateSettings { distanceUnits = AndroidScaleBarPlugin.getDistanceUnits(value) }
}

internal object AndroidScaleBarPlugin {
    fun getDistanceUnits(metric: Boolean) = if (metric) DistanceUnits.METRIC else DistanceUnits.IMPERIAL
}
