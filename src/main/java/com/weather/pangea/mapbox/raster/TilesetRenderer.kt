/*
 * Passes fetched raster tiles to a custom raster source, but only when they belong to the tileset
 * currently displayed.
 */
package com.weather.pangea.mapbox.raster

import android.graphics.Bitmap
import com.weather.pangea.data.DataTile
import com.weather.pangea.mapbox.custom.raster.CustomRasterSource
import com.weather.pangea.source.Tileset

/**
 * A fetched raster tile.
 */
internal typealias DataTileRaster = DataTile<Bitmap>

/**
 * Hands the tiles of the displayed tileset to the custom source; tiles fetched for another tileset
 * (a preload) are not shown.
 */
internal class TilesetRenderer(private val source: CustomRasterSource) {
    // Tileset is a data class, so a tileset equal in every field to the displayed one counts as
    // displayed. When both are null, the tiles are passed on with a null tileset.
    fun show(displayTileset: Tileset?, tileset: Tileset?, tiles: List<DataTileRaster>) {
        if (tileset == displayTileset) source.updateTiles(tileset, tiles)
    }
}
