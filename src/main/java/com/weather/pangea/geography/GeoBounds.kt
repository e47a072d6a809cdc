/*
 * Stores a longitude/latitude box and derives its center.
 */
package com.weather.pangea.geography

/**
 * A longitude/latitude box, in the GeoJSON bbox order west, south, east, north.
 */
data class GeoBounds(val west: Double, val south: Double, val east: Double, val north: Double) {

    /**
     * Midpoint of each axis: (-10, 0, 20, 40) gives (5, 20).
     */
    fun getCenter() = GeoPoint((west + east) / 2, (south + north) / 2)

    companion object {
        /**
         * The whole earth.
         */
        @JvmField
        val WORLD = GeoBounds(-180.0, -90.0, 180.0, 90.0)
    }
}
