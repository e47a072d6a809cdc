/*
 * Declares four internal enum constants, visible only inside this module.
 */
package com.weather.pangea.source.feature

internal enum class FeatureTimeMode {
  TIMED, RANGED, MIXED, ROLLING
}
