/*
 * Drives the data requests behind a push layer: doUpdate picks either a preload pass or a
 * display-load pass, prefetch warms data for an upcoming time on a coroutine, and deactivate drops
 * all work. Each in-flight request is held in an observable property that disposes the value it
 * replaces, so assigning a new fetch or null cancels the old one. A display load has two stages:
 * once the first fetch stops pending, loadFull asks the layer for a fuller fetch, and only that
 * stage's completion reports failures through failureCallback.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.internal.Logger
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import kotlin.properties.Delegates
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PushLayerSupport(
  private val layer: PushLayerDelegate,
  private val scope: CoroutineScope,
  private val failureCallback: (Any?) -> Unit
) {

  /**
   * Like the other progress properties here, any assignment disposes the previous value.
   */
  private var preloadProgress: FetchProgress<*>? by Delegates.observable(null) { _, old, new ->
    old?.dispose()
  }

  private var prefetchProgress: FetchProgress<*>? by Delegates.observable(null) { _, old, new ->
    old?.dispose()
  }

  /**
   * Cancels the previous job on each assignment, so a new prefetch call supersedes one that has
   * not finished.
   */
  private var prefetchJob: Job? = null
    set(value) {
      field?.cancel()
      field = value
    }

  private var fetchProgress: FetchProgress<*>? by Delegates.observable(null) { _, old, new ->
    old?.dispose()
  }

  private var fullFetchProgress: FetchProgress<*>? by Delegates.observable(null) { _, old, new ->
    old?.dispose()
  }

  private fun load(viewport: MapViewport) {
    val displayTime = layer.displayTime
    // A null display time means there is nothing to show, so all display fetches are dropped and
    // the layer renders nothing.
    if (displayTime == null) {
      if (fetchProgress != null) {
        Logger.debug(layer.tag) {
          "${layer.id}: Canceling display fetch due to layer not visible"
        }
        fetchProgress = null
      }
      fullFetchProgress = null
      layer.loading = false
      layer.render(null, viewport)
    } else {
      val displayEndTime = layer.displayEndTime
      // The current token lets the layer decide whether the running fetch still fits; a null
      // return means it is kept.
      val fetch = layer.fetch(viewport, displayTime, displayEndTime, fetchProgress?.token) { progress ->
        Logger.debug(layer.tag) {
          "${layer.id}: Display fetch updated for $displayTime with ${layer.describeProgress(progress)}"
        }
        processLoad(progress, displayTime, displayEndTime, viewport)
      }
      if (fetch != null) {
        Logger.debug(layer.tag) {
          "${layer.id}: New display fetch started for $displayTime with ${layer.describeProgress(fetch)}"
        }
        fullFetchProgress = null
        fetchProgress = fetch
        processLoad(fetch, displayTime, displayEndTime, viewport)
      } else {
        Logger.verbose(layer.tag) {
          "${layer.id}: Reusing current display fetch"
        }
        val progress = fetchProgress
        // A reused fetch that has already completed skips straight to the full-fetch stage, since
        // no further callback would trigger it.
        if (progress == null || progress.isPending) {
          // No need to call fullFetch as we're still updating or there isn't a fetch in progress
        } else {
          loadFull(viewport, displayTime, displayEndTime, progress)
        }
      }
    }
    // A display pass makes any pending preload obsolete.
    preloadProgress = null
  }

  private fun preload(viewport: MapViewport) {
    val preloadTime = layer.preloadTime
    if (preloadTime == null) {
      if (preloadProgress != null) {
        Logger.debug(layer.tag) {
          "${layer.id}: Canceling preload fetch due to layer not at $preloadTime"
        }
        preloadProgress = null
      }
      layer.loading = false
    } else {
      val preloadEndTime = layer.preloadEndTime
      val fetch = layer.preload(viewport, preloadTime, preloadEndTime, preloadProgress?.token) { progress ->
        Logger.debug(layer.tag) {
          "${layer.id}: Preload fetch updated for $preloadTime with ${layer.describeProgress(progress)}"
        }
        layer.loading = progress.isPending
      }
      if (fetch != null) {
        Logger.debug(layer.tag) {
          "${layer.id}: New preload fetch started for $preloadTime with ${layer.describeProgress(fetch)}"
        }
        this.preloadProgress = fetch
        layer.loading = fetch.isPending
      } else {
        Logger.verbose(layer.tag) {
          "${layer.id}: Reusing current preload fetch"
        }
      }
    }
    // Preloading replaces display work, so both display stages are cancelled here regardless of
    // the preload outcome.
    if (fetchProgress != null) {
      Logger.debug(layer.tag) {
        "${layer.id}: Canceling display fetch due to prefetch animation frame change to $preloadTime"
      }
    }
    fetchProgress = null
    fullFetchProgress = null
    // Clears the rendered data only when there is no display time to keep showing.
    if (layer.displayTime == null) {
      layer.render(null, viewport)
    }
  }

  private fun loadFull(viewport: MapViewport, displayTime: Instant?, displayEndTime: Instant?, currentFetch: FetchProgress<*>) {
    val fetch = layer.fullFetch(viewport, displayTime, displayEndTime, fullFetchProgress?.token, currentFetch) { progress ->
      Logger.debug(layer.tag) {
        "${layer.id}: Full display fetch updated for $displayTime"
      }
      processFullLoad(progress, viewport)
    }
    when {
      // A defined result holding null starts nothing and keeps the existing full fetch.
      !fetch.undefined -> {
        fetch.get()?.let { progress ->
          Logger.debug(layer.tag) {
            "${layer.id}: New ful display fetch started for $displayTime"
          }
          fullFetchProgress = progress
          processFullLoad(progress, viewport)
        }
      }
      else -> {
        fullFetchProgress = null
        // Passes the first-stage token only when it had failures; failed = 2 reports the token,
        // failed = 0 reports null.
        failureCallback(currentFetch.token.takeIf { currentFetch.failed > 0 })
        layer.loading = false
      }
    }
  }

  /**
   * Called both for a newly started fetch and for each of its updates, so partial results can
   * render as they arrive.
   */
  private fun processLoad(progress: FetchProgress<*>, timestamp: Instant?, endTime: Instant?, viewport: MapViewport) {
    if (layer.shouldRender(progress)) {
      layer.render(progress.result, viewport)
    }
    when {
      progress.isPending -> {
        layer.loading = true
        // Don't call loadFull() yet as we'll get more updates from the same fetch
      }
      else -> {
        // Only a finished first-stage fetch moves on to the full fetch.
        loadFull(viewport, timestamp, endTime, progress)
      }
    }
  }

  private fun processFullLoad(progress: FetchProgress<*>, viewport: MapViewport) {
    layer.loading = progress.isPending
    if (!progress.isPending) {
      if (layer.shouldRender(progress)) {
        layer.render(progress.result, viewport)
      }
      // Failures are reported once the full fetch settles, with null meaning none failed.
      failureCallback(progress.token.takeIf { progress.failed > 0 })
    }
  }

  internal fun doUpdate(viewport: MapViewport) {
    // Exactly one of the two passes runs per update.
    if (layer.isPreloading) preload(viewport)
    else load(viewport)
  }

  internal fun prefetch(viewport: MapViewport) {
    val prefetchTime = layer.prefetchTime
    if (prefetchTime == null) {
      prefetchJob = null
      prefetchProgress = null
    } else {
      // This preload has no update callback, so prefetched data is only stored, never rendered or
      // reflected in the loading flag.
      prefetchJob = scope.launch {
        val fetch = layer.preload(
          viewport,
          prefetchTime,
          layer.prefetchEndTime,
          prefetchProgress?.token
        )
        // A null result leaves the existing prefetch in place.
        if (fetch != null) {
          // This will be disposed later by an observer on the property
          prefetchProgress = fetch
        }
      }
    }
  }

  /**
   * Clearing each property disposes or cancels its work through the setters above.
   */
  internal fun deactivate() {
    fetchProgress = null
    fullFetchProgress = null
    preloadProgress = null
    prefetchJob = null
    prefetchProgress = null
    layer.loading = false
  }
}
