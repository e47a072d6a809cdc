package com.weather.pangea.map

/**
 * The projection technique used by a map.
 */
enum class MapProjection { MERCATOR, GLOBE }
