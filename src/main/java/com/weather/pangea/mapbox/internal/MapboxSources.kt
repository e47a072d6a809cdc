/*
 * Helpers that add and remove style sources: a raster DEM source loaded from a URL, the terrain's
 * source, and custom raster sources fed tile by tile. addCustomRasterSource registers a client
 * that forwards each tile status change. The caller answers by building tile data with
 * MapboxRasterSourceTileData and handing it to setRasterData under the same source id. toMapboxId
 * gives the tile id in the row order that the renderer uses.
 */
package com.weather.pangea.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.CustomRasterSourceClient
import com.mapbox.maps.CustomRasterSourceOptions
import com.mapbox.maps.CustomRasterSourceTileData
import com.mapbox.maps.CustomRasterSourceTileStatus
import com.mapbox.maps.Style
import com.mapbox.maps.StylePropertyValueKind
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.rasterDemSource
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.mapbox.toMapboxImage

fun Style.addRasterDemSource(id: String, url: String, tileSize: Int, minZoom: Int, maxZoom: Int) {
    addSource(rasterDemSource(id) {
        url(url)
        tileSize(tileSize)
        // The style builder takes zooms as Long, so they are widened here.
        minzoom(minZoom.toLong())
        maxzoom(maxZoom.toLong())
    })
}

/**
 * Removes the source the terrain is drawn from, if the style has a terrain.
 */
fun Style.removeTerrainSource() {
    // The property kind is UNDEFINED when the style has no terrain, and nothing is removed then.
    val source = getStyleTerrainProperty("source")
    if (source.kind != StylePropertyValueKind.UNDEFINED) {
        // The terrain's source property holds the source id as a string.
        removeStyleSource(source.value.unwrapToTyped<String>())
    }
}

/**
 * Adds a custom raster source whose tiles are handed over by [setRasterData] when [tileStatusChanged]
 * asks for them.
 */
fun addCustomRasterSource(
    style: Style,
    id: String,
    tileSize: Int,
    minZoom: Int,
    maxZoom: Int,
    tileStatusChanged: (CanonicalTileID, CustomRasterSourceTileStatus) -> Unit
) {
    // The tile size is narrowed to Short and the zooms to Byte, so values beyond 32767 or 127 wrap
    // around instead of failing.
    style.addStyleCustomRasterSource(
        id,
        CustomRasterSourceOptions(
            tileSize.toShort(),
            minZoom.toByte(),
            maxZoom.toByte(),
            CustomRasterSourceClient { tile, status -> tileStatusChanged(tile, status) }
        )
    )
}

/**
 * All the given tiles are applied in one call on the source with sourceId.
 */
fun setRasterData(style: Style, sourceId: String, tiles: List<CustomRasterSourceTileData>) {
    style.setStyleCustomRasterSourceTileData(sourceId, tiles)
}

fun removeSource(style: Style, id: String) {
    style.removeStyleSource(id)
}

/**
 * The data of one tile; a null [bitmap] clears the tile.
 */
fun MapboxRasterSourceTileData(id: CanonicalTileID, bitmap: Bitmap?) =
    CustomRasterSourceTileData(id, bitmap?.toMapboxImage())

/**
 * The Mapbox id of this tile, whose rows count from the top.
 */
fun DataTile<*>.toMapboxId(): CanonicalTileID =
    changeScheme(TileScheme.WMTS).let { CanonicalTileID(it.z.toByte(), it.x, it.y) }
