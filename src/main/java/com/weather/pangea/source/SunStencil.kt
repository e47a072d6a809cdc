package com.weather.pangea.source

/**
 * A stencil the SUN tile service cuts raster tiles with, by [name].
 */
class SunStencil(val name: String)
