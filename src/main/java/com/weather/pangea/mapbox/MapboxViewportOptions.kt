/*
 * Holds mutable settings for creating a Mapbox viewport, including fonts, collision handling,
 * terrain, sky, symbol scale and the four ornaments. Each ornament's enabled flag is taken as a
 * constructor argument and copied into that ornament's own options object.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Definable
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.undefined
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

public class MapboxViewportOptions(
    /**
     * Map<FontGroupName, FontNames >>, fontNames are in prority order.
     * Font group names include:ui, ui-bold, ui-emphasis, arabic, arabic-bold, arabic-ui,
     * arabic-ui-bold, gu, hi, kn, mr, pa, ta, te, zh-Hans, zh-Hant
     */
    public var fonts: Map<String, List<String>> = DEFAULT_FONTS,
    public var crossSourceCollisions: Boolean = false,
    private var optimizeForTerrain: Boolean = true,
    attributionEnabled: Boolean = true,
    logoEnabled: Boolean = true,
    compassEnabled: Boolean = true,
    scaleBarEnabled: Boolean = false,
    public var backgroundContext: CoroutineContext = Dispatchers.Default,
) {
    public var useTextureView: Boolean = false
    /**
     * Defaults to undefined, which the nullable type lets the map tell apart from an explicit
     * `null`; the same holds for `sky`.
     */
    public var terrain: Definable<TerrainSpec?> = undefined<TerrainSpec?>()
    public var sky: Definable<Sky?> = undefined<Sky?>()
    /**
     * Defaults to 1.0, and the precondition rejects 0 or any negative value with
     * `IllegalArgumentException` at assignment time, not when the viewport is built.
     */
    public var symbolScale: Double by PropertyDelegates.precondition(1.0) { require(it > 0) { "symbolScale must be greater than 0 but was $it" } }
    /**
     * With the defaults, attribution, compass and logo start enabled and the scale bar starts
     * disabled.
     */
    public var attribution: MapboxAttributionOptions = MapboxAttributionOptions().apply { isEnabled = attributionEnabled }
    public var compass: MapboxCompassOptions = MapboxCompassOptions().apply { isEnabled = compassEnabled }
    public var logo: MapboxLogoOptions = MapboxLogoOptions().apply { isEnabled = logoEnabled }
    public var scaleBar: MapboxScaleBarOptions = MapboxScaleBarOptions().apply { isEnabled = scaleBarEnabled }
}
