/*
 * Holds options for a sun feature source in one mutable object. Most properties keep private
 * setters and default to null; slideSequence starts true, coroutineContext is Dispatchers.Main,
 * and filter passes lists through unaltered. Only validity and filter can be assigned from
 * outside, directly or through chainable with-methods.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.data.Validity
import com.weather.pangea.source.Source
import com.weather.pangea.time.TimeSpan
import kotlin.coroutines.CoroutineContext
import kotlin.ranges.IntRange
import kotlinx.coroutines.Dispatchers

class SunFeatureSourceOptions() {
  // Bits recording which options were explicitly set
  private var setMask = 0
  var endpoint: String? = null
    private set
  var earliestValidity: Validity? = null
    private set
  var latestValidity: Validity? = null
    private set
  var keyZoomLevels: List<Int>? = null
    private set
  var declutterEnabled: Boolean? = null
    private set
  var tileLimit: Int? = null
    private set
  var pollingRate: TimeSpan? = null
    private set
  /**
   * Any assignment, null included, ORs a separate bit into setMask, so explicit setting can be
   * told apart from the default.
   */
  var validity: Validity? = null
    set(value) {
      field = value
      setMask = setMask or 0x20
    }
  /**
   * Returns this same instance, so option calls can be chained.
   */
  fun withValidity(validity: Validity?) = apply { this.validity = validity }
  var slideSequence: Boolean = true
    private set
  var validityPrecision: TimeSpan? = null
    private set
  var zoomRange: IntRange? = null
    private set
  var coroutineContext: CoroutineContext = Dispatchers.Main
    private set
  /**
   * Assigning, even the default filter again, sets its own setMask bit.
   */
  var filter: (List<*>) -> List<*> = Source.unfiltered()
    set(value) {
      field = value
      setMask = setMask or 0x800
    }
  fun withFilter(filter: (List<*>) -> List<*>) = apply { this.filter = filter }
  var id: String? = null
    private set

  companion object
}
