package com.weather.pangea.visual

/**
 * The directions in which a background is stretched to fit its text.
 */
enum class Direction { NONE, WIDTH, HEIGHT, BOTH }
