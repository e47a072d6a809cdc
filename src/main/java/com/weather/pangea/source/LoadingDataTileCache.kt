/*
 * Keeps loaded data tiles in a size-limited cache, keyed in the cache's own tile scheme, and loads
 * missing tiles in background coroutines. findTile remaps a requested tile into that scheme. It
 * then returns a hit, or it launches a load through a RefCountedSuspension with the tile as key.
 * Results and placeholders are mapped back to the caller's scheme before they are returned. Only
 * tiles that load in LOADED state are cached, and cleanupCache drops tiles whose time is no longer
 * wanted.
 */
package com.weather.pangea.source

import com.weather.pangea.core.Cache
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.coroutines.RefCountedSuspension
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.TileState
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LoadingDataTileCache(
    private val scope: CoroutineScope,
    tileLimit: Int,
    private var scheme: TileScheme,
    private val tileLoader: suspend (DataTile<*>) -> DataTile<*>
) {
    internal val cache = Cache<DataTile<*>, DataTile<*>>(tileLimit)
    internal val removed get() = cache.removed

    /**
     * Each change to tileLimit is pushed into cache.limit.
     */
    internal var tileLimit by PropertyDelegates.onChanged(tileLimit) { cache.limit = it }

    private val suspension = RefCountedSuspension(scope)

    // Returns the cached tile as a hit, or starts loading it and returns a miss with an optional placeholder
    internal fun findTile(
        tile: DataTile<*>,
        addPlaceholders: Boolean,
        loadCallback: (DataTile<*>, DataTile<*>) -> Unit
    ): CacheResult {
        val remapped = tile.changeScheme(scheme)
        val cachedTile = cache[remapped]

        return if (cachedTile != null) {
            // The cached tile is converted back, so callers always see their own scheme.
            CacheHit(cachedTile.changeScheme(tile.scheme))
        } else {
            val placeholder = if (addPlaceholders) findPlaceholder(remapped) else null
            val request = loadTile(remapped, addPlaceholders) { tileResult ->
                loadCallback(tile, tileResult.changeScheme(tile.scheme))
            }
            CacheMiss(request, placeholder?.changeScheme(tile.scheme))
        }
    }

    /**
     * Walks up the parent chain from the nearest parent and returns the first ancestor that is
     * cached, or null when none is.
     */
    private fun findPlaceholder(tile: DataTile<*>): DataTile<*>? {
        var placeholderTile: DataTile<*>? = tile.parent
        while (placeholderTile != null) {
            val found = cache[placeholderTile]
            if (found != null) return found
            placeholderTile = placeholderTile.parent
        }

        return null
    }

    private fun loadTile(
        tile: DataTile<*>,
        addPlaceholders: Boolean,
        onLoaded: (DataTile<*>) -> Unit): TileRequest {
        val request = TileRequest()
        request.job = scope.launch {
            val tileResult = suspension.execute(tile) {
                tileLoader(tile)
            } as DataTile<*>

            // Tiles in any other state are not cached, so a later findTile tries to load them
            // again.
            if (tileResult.state == TileState.LOADED) {
                cache.add(tileResult, tileResult)
            }
            // Without placeholders, a result that is not equal to the requested tile is reported
            // as FAILED, using the requested tile.
            if (addPlaceholders || tileResult == tile) {
                request.state = tileResult.state
                onLoaded(tileResult)
            } else {
                request.state = TileState.FAILED
                onLoaded(tile.changeState(TileState.FAILED))
            }
        }
        return request
    }

    internal fun cleanupCache(timesToKeep: Iterable<DataTime>) {
        val toRemove = mutableListOf<DataTile<*>>()
        // Example: with timesToKeep of {t1}, every cached tile whose time is t2 is collected and
        // removed.
        cache.keys.forEach { key ->
            if (!timesToKeep.contains(key.time)) toRemove.add(key)
        }
        cache.remove(toRemove)
    }

    fun dispose() {
        cache.dispose()
    }

    /**
     * state starts as LOADING and is set when the launched load finishes. loadTile assigns job
     * before it returns the request.
     */
    class TileRequest {
        internal var state: TileState = TileState.LOADING

        internal val isComplete: Boolean get() = state == TileState.LOADED

        internal val isPending: Boolean get() = state == TileState.LOADING

        // True if the tile failed to load
        internal val isFailed: Boolean get() = state == TileState.FAILED

        // Cancels the tile if it is not loaded yet
        internal fun cancel() {
            job.cancel()
        }

        internal lateinit var job: Job
    }
}
