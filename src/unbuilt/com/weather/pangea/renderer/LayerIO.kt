/*
 * Declares how a renderer layer reads cached tile buffers, starts cancellable loads by tile and
 * time, and lists its covering tiles.
 */
package com.weather.pangea.renderer

import com.weather.pangea.cache.Buffer
import com.weather.pangea.cache.Tile
import com.weather.pangea.cache.TmsTile

interface LayerIO {
    fun cached(tile: Tile, time: Long): Buffer?
    fun load(tile: Tile, time: Long): Task
    fun tile_count(): Int
    fun tile_cover(index: Int): TmsTile
    fun tile_size(): Int

    interface Task {
        fun cancel()
    }
}
