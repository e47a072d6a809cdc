package com.weather.pangea.visual

/**
 * The slant of a [Font].
 */
enum class FontStyle { NORMAL, ITALIC }
