/*
 * Turns the viewport region, narrowed to given bounds and a fixed zoom, into data tiles built by a
 * supplied factory, optionally computing them at an enlarged size.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.map.MapViewport

import kotlin.ranges.IntRange

/**
 * Makes the data tile at x, y, z of a size.
 */
typealias DataTileFactory = (Int, Int, Int, Size) -> DataTile<*>

internal fun MapViewport.provideTilesWithDownSample(
        downSample: Int,
        bounds: GeoBounds,
        fixedZoom: Int,
        zoomRange: IntRange,
        tileSize: Size,
        tileScheme: TileScheme,
        factory: DataTileFactory
):List<DataTile<*>>{
    // Zero means no enlargement, so the tiles come back exactly as calculated.
    if (downSample==0){
        return calculateTiles(
                region.copy(bounds, fixedZoom),
                zoomRange,
                tileSize,
                tileScheme,
                factory
        ).map { it as DataTile<*> }
    }else{
        // tiles are calculated at a larger size, then reported with the requested tile size
        val subSize = (tileSize.width.toInt() shl downSample.coerceAtMost(fixedZoom)).toDouble()
        // Width 256, downSample 2 and fixedZoom 5 give 256 shl 2 = 1024, while fixedZoom 1 caps
        // the shift at 1, giving 512. Only the width is used, so the enlarged size is always
        // square, and each tile is rebuilt with its other fields kept.
        return calculateTiles(
                region.copy(bounds, fixedZoom),
                zoomRange,
                Size(subSize, subSize),
                tileScheme,
                factory
        ).map { it as DataTile<*> }.map { DataTile(it.x, it.y, it.z, tileSize, it.time, it.data, it.state, it.scheme) }
    }
}
