/*
 * Registers an icon and an arrow for each drawn type at construction. style reads storm_type and
 * storm_dir from each feature's properties. The type chooses the image names, and the direction,
 * when present, adds a rotated arrow marker.
 */
package com.weather.mapsdk.styler

import android.content.Context
import com.weather.mapsdk.R
import com.weather.mapsdk.utils.CalloutsHelper
import com.weather.pangea.data.Feature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay

/**
 * Draws each storm cell with the icon of its type and, when it has a direction, an arrow turned
 * the way it moves (storm_dir is where it comes from).
 */
internal class TWCMapSDKStormCellsStyler(context: Context, mapboxViewport: MapboxViewport) : TWCMapSDKDefaultStyler() {
    /**
     * Names follow the pattern that style builds from the type. Type 2 has no entry because style
     * draws it as type 3.
     */
    init {
        addImages(
            context, mapboxViewport, mapOf(
                "stormcell_type0" to R.drawable.map_stormcell_type0,
                "stormcell_type1" to R.drawable.map_stormcell_type1,
                "stormcell_type3" to R.drawable.map_stormcell_type3,
                "stormcell_type4" to R.drawable.map_stormcell_type4,
                "stormcell_type5" to R.drawable.map_stormcell_type5,
                "stormcell_arrow_type0" to R.drawable.map_stormcell_arrow_type0,
                "stormcell_arrow_type1" to R.drawable.map_stormcell_arrow_type1,
                "stormcell_arrow_type3" to R.drawable.map_stormcell_arrow_type3,
                "stormcell_arrow_type4" to R.drawable.map_stormcell_arrow_type4,
                "stormcell_arrow_type5" to R.drawable.map_stormcell_arrow_type5
            )
        )
    }

    /**
     * A missing or non-numeric storm_type becomes 0 before CalloutsHelper maps it.
     */
    override fun style(feature: Feature): List<Overlay> {
        // Type 2 has no icon of its own and is drawn as type 3.
        val type = CalloutsHelper.getStormCellType((feature.properties["storm_type"] as? Number)?.toInt() ?: 0)
            .let { if (it == 2) 3 else it }
        // Adding 180 mod 360 turns the arrow to the heading: for example 250 becomes 70, and 90
        // becomes 270.
        val direction = (feature.properties["storm_dir"] as? Number)?.toDouble()
        // The arrow comes first and the icon second. Without storm_dir, listOfNotNull drops the
        // arrow and only the icon is returned.
        return listOfNotNull(
            direction?.let { marker(feature, "stormcell_arrow_type$type", (it + 180) % 360) },
            marker(feature, "stormcell_type$type")
        )
    }
}
