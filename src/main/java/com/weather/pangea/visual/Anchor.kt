package com.weather.pangea.visual

/**
 * The point of a marker or ornament that is placed at its position.
 */
enum class Anchor { TOP_LEFT, TOP, TOP_RIGHT, LEFT, CENTER, RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT }
