package com.weather.pangea.visual

/**
 * The look of an overlay.
 */
interface Style
