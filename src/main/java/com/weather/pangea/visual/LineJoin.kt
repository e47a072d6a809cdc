package com.weather.pangea.visual

/**
 * How the corners of a line are drawn; [NONE] leaves the renderer's default.
 */
enum class LineJoin { NONE, BEVEL, ROUND, MITER }
