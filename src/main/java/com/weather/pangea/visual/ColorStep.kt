package com.weather.pangea.visual

/**
 * Step that represents a specific [color] at [value].
 */
data class ColorStep(val value: Double, val color: Int, val label: String = "")
