package com.weather.pangea.source

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope

/**
 * Implementation of shared tiled source functionality.
 *
 * @constructor
 * @param strategy Strategy used to download tiles.
 */
class TiledSourceSupport internal constructor(
  scope: CoroutineScope,
  tileScheme: TileScheme,
  initialTileLimit: Int,
  private val strategy: TiledSourceSupportStrategy
) {

  private val tileLimitSource = createEventSource<Int>()

  internal val tileLimitChanged: EventSource<Int> get() = tileLimitSource

  // A limit of -1 means unlimited
  private var tileLimit by tileLimitSource.event(initialTileLimit) {
    // Rejects zero and any negative value other than -1.
    require(it > 0 || it == -1) { "$it is invalid tileLimit" }
  }

  private val cache = LoadingDataTileCache(
    scope,
    initialTileLimit,
    tileScheme) { tile ->
    strategy.downloadTile(tile)
  }

  /**
   * The cache took initialTileLimit directly, so this only relays later changes.
   */
  init {
    tileLimitChanged.subscribe {
      cache.tileLimit = it
    }
  }

  /**
   * Begins fetching a set of tiles. If any of the tiles have already been fetched they will be
   * served from cache.
   *
   * @param tiles List of [DataTile] to fetch.
   * @param blend Indicates performing tile blending.
   * @param preload Indicates pre-loading should be performed.
   * @param previous The request input of the most recent fetch. A value of null
   * indicates that an initial fetch at this location should be performed.
   * @param callback Callback that will be notified of each completed tile.
   *
   * @return Progress for performing the fetch, or null if [previous] matched the new request.
   */
  fun fetch(
    tiles: List<DataTile<*>>,
    blend: Boolean,
    preload: Boolean,
    previous: Any?,
    callback: (LoadingDataTileCacheProgress) -> Unit
  ): FetchProgress<List<DataTile<*>>>? = fetch(tiles, blend, preload, previous, null, callback)

  private fun fetch(
    tiles: Collection<DataTile<*>>,
    blend: Boolean,
    preload: Boolean,
    previous: Any?,
    time: DataTime?,
    callback: (LoadingDataTileCacheProgress) -> Unit
  ): LoadingDataTileCacheProgress? {
    // Preloading overrides requested blend amount.
    val shouldBlend = blend && !preload
    // Lists compare by content, so repeating the same tiles with the same effective flags returns
    // null below.
    val requestInput = Triple(tiles, shouldBlend, preload)
    if (previous == requestInput) {
      return null
    }
    // Stays null until the end, so tiles that report loaded during findTile only update the
    // builder and skip the callback; their result is in the first build.
    var progress: LoadingDataTileCacheProgress? = null
    // Preloading ignores blend, which is already false here.
    val builder = if(preload) {
      PreloadTileResultBuilder()
    } else {
      when {
        shouldBlend -> BlendingTileResultBuilder(tiles.size)
        else -> NonBlendingTileResultBuilder(tiles.size)
      }
    }

    val onTileLoaded = { requestedTile: DataTile<*>, loadedTile: DataTile<*> ->
      // Tile has loaded
      builder.addFetched(requestedTile, loadedTile)
      val current = progress
      if (current != null) {
        current.setResult(builder.build())
        callback(current)
      }
    }

    // One entry per tile, in order: null for cache hits, the pending request for misses.
    val requests = tiles.map { tile ->
      when(val cacheResult = cache.findTile(tile, shouldBlend, onTileLoaded)) {
        is CacheHit -> {
          builder.add(cacheResult.tile)
          null
        }
        is CacheMiss -> {
          builder.addPlaceholder(tile, cacheResult.placeholder)
          cacheResult.request
        }
      }
    }
    // The first result already holds cache hits and placeholders for misses.
    val created = LoadingDataTileCacheProgress(requests, requestInput, builder.build(), time)
    progress = created
    return created
  }

  /**
   * Releases all resources used by this instance.
   */
  fun complete() {
    // Stops further limit changes from reaching the cache before it is disposed.
    tileLimitSource.complete()
    cache.dispose()
  }
}
