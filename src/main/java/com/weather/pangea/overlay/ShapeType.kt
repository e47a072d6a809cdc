package com.weather.pangea.overlay

/**
 * The kinds of shapes an overlay can be drawn as.
 */
enum class ShapeType { POLYGON, LINE, CIRCLE, IMAGE, TEXT }
