/*
 * Builds the tile list of a fetch. Every requested tile is entered in request order, then mapped
 * to itself when cached, to the loaded tile when fetched, or to a placeholder or nothing while
 * loading. build drops the gaps and duplicates, and subclasses choose the placeholder policy.
 */
package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/**
 * Collects the tiles of a fetch, in request order, into its result.
 */
internal abstract class TileResultBuilder(size: Int) {
    /**
     * Keyed by the requested tile. A LinkedHashMap keeps a key's first position even when its
     * value is replaced later, so a fetched tile takes the slot of its request.
     */
    protected val tiles = LinkedHashMap<DataTile<*>, DataTile<*>?>(size)

    fun add(tile: DataTile<*>) {
        tiles[tile] = tile
    }

    open fun addPlaceholder(tile: DataTile<*>, placeholder: DataTile<*>?) {
        // Null leaves a gap that build drops until addFetched fills it.
        tiles[tile] = null
    }

    fun addFetched(requested: DataTile<*>, loaded: DataTile<*>) {
        tiles[requested] = loaded
    }

    /**
     * distinct matters because several loading tiles can share one placeholder. For example, four
     * child tiles with the same cached parent list the parent once.
     */
    open fun build(): List<DataTile<*>> = tiles.values.filterNotNull().distinct()
}

/**
 * Shows a cached ancestor in place of each tile still loading.
 */
internal class BlendingTileResultBuilder(size: Int) : TileResultBuilder(size) {
    override fun addPlaceholder(tile: DataTile<*>, placeholder: DataTile<*>?) {
        // With no cached ancestor the placeholder is null, so the tile is skipped as in the base
        // class.
        tiles[tile] = placeholder
    }
}

/**
 * Shows only the tiles that have been fetched.
 */
internal class NonBlendingTileResultBuilder(size: Int) : TileResultBuilder(size)

/**
 * Preloaded tiles only fill the cache, so the result stays empty.
 */
internal class PreloadTileResultBuilder : TileResultBuilder(0) {
    /**
     * Entries are still recorded, but the result is always empty.
     */
    override fun build(): List<DataTile<*>> = emptyList()
}
