/*
 * Chooses adapter behaviour. STANDARD follows the layer's blending flag and its changes, while
 * SNAPSHOT forces blending off and sends placeholders for missing tiles.
 */
package com.weather.pangea.mapbox.raster

/** Adapter mode. */
public enum class RasterAdapterMode(
    internal val supportsBlendingChanges: Boolean,
    internal val sendPlaceholders: Boolean,
) {
    /** Standard layer mode. */
    STANDARD(supportsBlendingChanges = true, sendPlaceholders = false),

    /** Snapshot layer mode. */
    SNAPSHOT(supportsBlendingChanges = false, sendPlaceholders = true);

    internal fun effectiveBlend(blend: Boolean) = when (this) {
        STANDARD -> blend
        SNAPSHOT -> false
    }
}
