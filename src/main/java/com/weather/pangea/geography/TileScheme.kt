/*
 * Names the two directions in which tile rows may be counted.
 */
package com.weather.pangea.geography

/**
 * How tile rows are numbered: [WMTS] counts from the top (north), [TMS] from the bottom.
 */
enum class TileScheme {
    WMTS, TMS
}
