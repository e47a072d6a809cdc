package com.weather.pangea.visual

/**
 * How raster data is sampled between its pixels.
 */
enum class Interpolation { NEAREST, LINEAR }
