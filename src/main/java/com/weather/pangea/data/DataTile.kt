/*
 * Identifies a map tile by column, row, zoom, pixel size, time and numbering scheme, and carries
 * its loaded data and state alongside. Data and state are left out of equality and hashing, so a
 * tile keeps one identity as it moves from LOADING to LOADED or FAILED.
 */
package com.weather.pangea.data

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.geography.TileScheme
import java.util.Objects

/**
 * The loading state of a [DataTile].
 */
enum class TileState {
    LOADING, LOADED, FAILED
}

/**
 * A map tile at a time, with the data loaded for it. Tiles are equal when they stand for the same place, size, time
 * and scheme, whatever their data and state.
 */
class DataTile<out T>(
    override val x: Int,
    override val y: Int,
    override val z: Int,
    val size: Size,
    val time: DataTime? = null,
    val data: T? = null,
    val state: TileState = TileState.LOADING,
    tileScheme: TileScheme = TileScheme.WMTS
) : Tile {
    /**
     * The scheme decides the row numbering: at zoom 2, changeScheme turns row 0 into row (1 shl 2)
     * - 0 - 1 = 3.
     */
    val scheme = tileScheme

    /**
     * The tile one zoom level up that covers this one, null at zoom 0. Halving the row works in both schemes.
     */
    val parent: DataTile<T>? get() = if (z == 0) null else DataTile(x / 2, y / 2, z - 1, size, time, null, TileState.LOADING, scheme)

    /**
     * The same tile numbered in [scheme]: the row counts from the other side when the scheme differs.
     */
    fun changeScheme(scheme: TileScheme): DataTile<T> =
        if (scheme == this.scheme) this else DataTile(x, (1 shl z) - y - 1, z, size, time, data, state, scheme)

    /**
     * Keeps the data and everything else, so the result equals this tile.
     */
    fun changeState(state: TileState) = DataTile(x, y, z, size, time, data, state, scheme)

    override fun equals(other: Any?) = other is DataTile<*> && x == other.x && y == other.y && z == other.z &&
        size == other.size && time == other.time && scheme == other.scheme

    /**
     * Uses the same fields as equals, so tiles that differ only in data or state are the same key
     * in maps and sets.
     */
    override fun hashCode() = Objects.hash(x, y, z, size, time, scheme)

    override fun toString() = "DataTile($x, $y, $z, $size, $time, $state, $scheme)"
}
