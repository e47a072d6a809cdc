/*
 * Resolves the basemap a viewport uses and its style URI. A null basemap becomes one shared
 * standard basemap, whose source is the URI; any other value gives its toString. Also holds the
 * default fonts, sky and terrain, and the terrain and sky options applied with a basemap.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Definable
import com.weather.pangea.core.undefined
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain

/**
 * Terrain of the viewport options.
 */
public typealias TerrainSpec = MapboxTerrain

/**
 * Sky of the viewport options.
 */
public typealias Sky = MapboxSky

/**
 * Font groups: none, so the basemap's own fonts are used.
 */
public val DEFAULT_FONTS: Map<String, List<String>> = emptyMap()

/**
 * The sky a standard basemap is drawn with.
 */
internal val DEFAULT_SKY: MapboxSky? = MapboxSky()

/**
 * The terrain a standard basemap is drawn with: none.
 */
internal val DEFAULT_TERRAIN: MapboxTerrain? = null

/**
 * The basemap used when none is given: the Mapbox Standard style.
 */
private val DEFAULT_BASEMAP = MapboxBasemapStandard()

/**
 * Terrain and sky applied with a basemap. Left undefined, the basemap style's own are used.
 */
public class MapboxBasemapOptions {
    // Starts undefined, so the basemap style's own terrain is used. The nullable type lets null be
    // set as a value distinct from undefined.
    public var terrain: Definable<MapboxTerrain?> = undefined()
    // The same rule applies to the sky.
    public var sky: Definable<MapboxSky?> = undefined()
}

/**
 * Null gives the one shared default instance, never a new one.
 */
internal fun getBasemapOrDefault(basemap: Any?): Any = basemap ?: DEFAULT_BASEMAP

/**
 * The style URI of [basemap]: a standard basemap's source, else the basemap itself.
 */
internal fun getBasemapUri(basemap: Any?): String = when (val it = getBasemapOrDefault(basemap)) {
    is MapboxBasemapStandard -> it.source
    else -> it.toString()
}

/**
 * Resolves the options' basemap in the same way.
 */
internal val MapViewportOptions.basemapOrDefault: Any
    get() = getBasemapOrDefault(basemap)

/**
 * The URI of the options' basemap, using the default when that basemap is null.
 */
internal fun MapViewportOptions.getBasemapUri() = getBasemapUri(basemap)
