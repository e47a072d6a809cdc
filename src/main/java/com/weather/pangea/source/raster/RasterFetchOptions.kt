package com.weather.pangea.source.raster

/**
 * How a [RasterSource] fetches tiles: with blending, as a preload, and the token of the previous fetch.
 */
data class RasterFetchOptions(val blend: Boolean, val preload: Boolean, val previous: Any?)
