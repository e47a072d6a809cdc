package com.weather.pangea.source

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.core.becameFalse
import com.weather.pangea.core.becameTrue
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import kotlin.ranges.IntRange

/**
 * A data source that can be activated, deactivated and disposed.
 */
abstract class Source internal constructor(override val id: String) : Identifiable, Activatable {

  /**
   * Indicates if [activate] has been called.
   */
  var isActive = false
    private set

  final override var isDisposed: Boolean = false
    private set

  /**
   * An [EventSource] that is triggered when this source changes.
   */
  open val changed: EventSource<Unit> get() = changedSource

  protected val changedSource = createEventSource<Unit>()

  private val loadingSource = createEventSource<Boolean>()

  private var isLoading by loadingSource.event(false)

  /**
   * Triggered when this source is loading.
   */
  val loading: EventSource<Unit> = loadingSource.becameTrue()

  /**
   * Triggered when this source has loaded.
   */
  val loaded: EventSource<Unit> = loadingSource.becameFalse()

  /**
   * Indicates when this source is marked as ready.
   */
  var isReady = false
    private set

  private val readySource = createEventSource<Unit>()

  /**
   * Setting true fires ready and then completes its source, so ready fires at most once. Setting
   * false fires nothing.
   */
  private fun setReady(ready: Boolean) {
    isReady = ready
    if (ready) {
      readySource.trigger(Unit)
      readySource.complete()
    }
  }

  protected fun markReady() {
    this.setReady(true)
  }

  /**
   * An [EventSource] that is triggered when this source is marked as ready.
   */
  val ready: EventSource<Unit> get() = readySource

  override fun activate() {
    isActive = true
  }

  override fun deactivate() {
    isActive = false
  }

  override fun dispose() {
    isActive = false
    isDisposed = true
    // Completes every event source, so a disposed source emits no further events.
    changedSource.complete()
    loadingSource.complete()
    readySource.complete()
    failedSource.complete()
  }

  protected val failedSource = createEventSource<String>()

  companion object {
    val DEFAULT_ZOOM_RANGE =
      IntRange(0, 25)

    // One shared instance, so every unfiltered() call returns the same function object.
    private val unfiltered: (List<*>) -> List<*> = { list -> list }

    /**
     * @return No-op list filter that returns a list unaltered.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> unfiltered(): (List<T>) -> List<T> = unfiltered as (List<T>) -> List<T>

    // A 512 tile spans one 256 zoom level more, so one is subtracted and clamped at zero: 0→0,
    // 1→0, 5→4.
    internal fun convertZoomTo512(zoom: Int): Int {
      // Original zoom scheme uses 256x256 image tiles
      return (zoom - 1).coerceAtLeast(0)
    }
  }
}
