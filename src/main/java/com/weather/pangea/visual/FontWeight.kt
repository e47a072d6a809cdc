package com.weather.pangea.visual

/**
 * The weight of a [Font].
 */
enum class FontWeight { NORMAL, BOLD }
