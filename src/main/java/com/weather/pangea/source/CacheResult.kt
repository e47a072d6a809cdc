/*
 * The result of a tile cache lookup: either a hit with the cached tile or a miss that carries the
 * loading request.
 */
package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/**
 * Outcome of a [LoadingDataTileCache] lookup.
 */
internal sealed class CacheResult

/**
 * The cached tile, returned as is without a new request.
 */
internal class CacheHit(val tile: DataTile<*>) : CacheResult()

/**
 * The tile is loading through [request]; [placeholder] is a cached ancestor to show meanwhile.
 */
internal class CacheMiss(val request: LoadingDataTileCache.TileRequest, val placeholder: DataTile<*>?) : CacheResult()
