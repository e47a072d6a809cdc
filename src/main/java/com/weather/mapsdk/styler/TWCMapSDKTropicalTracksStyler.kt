/*
 * Registers every category icon, current and past, under a prefixed name when the styler is
 * created. style then picks one name per point feature from the properties max_sustained_wind,
 * storm_type_cd and stormFeatureType. It adds the same prefix, so the chosen name is always one
 * registered in init.
 */
package com.weather.mapsdk.styler

import android.content.Context
import com.weather.mapsdk.R
import com.weather.pangea.data.Feature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.data.PointFeature

/**
 * Draws each tropical track position with the icon of its category: depression, tropical storm
 * or hurricane 1 to 5 by max_sustained_wind (mph, Saffir-Simpson), else by storm_type_cd; past
 * positions (HistoryPosition) use the past icons. The test variant registers its icons under
 * their own names, apart from the live layer's.
 */
internal class TWCMapSDKTropicalTracksStyler(
    context: Context,
    mapboxViewport: MapboxViewport,
    isTest: Boolean = false
) : TWCMapSDKDefaultStyler() {
    /**
     * The prefix is used both when registering and when picking, so test and live stylers on one
     * viewport keep separate images, such as test_trop_hurricane3 and trop_hurricane3.
     */
    private val prefix = if (isTest) "test_trop_" else "trop_"

    init {
        addImages(
            context, mapboxViewport, mapOf(
                "depression" to R.drawable.map_trop_depression,
                "depression_past" to R.drawable.map_trop_depression_past,
                "tropical" to R.drawable.map_trop_tropical,
                "tropical_past" to R.drawable.map_trop_tropical_past,
                "hurricane" to R.drawable.map_trop_hurricane,
                "hurricane_past" to R.drawable.map_trop_hurricane_past,
                "hurricane1" to R.drawable.map_trop_hurricane1,
                "hurricane_past1" to R.drawable.map_trop_hurricane_past1,
                "hurricane2" to R.drawable.map_trop_hurricane2,
                "hurricane_past2" to R.drawable.map_trop_hurricane_past2,
                "hurricane3" to R.drawable.map_trop_hurricane3,
                "hurricane_past3" to R.drawable.map_trop_hurricane_past3,
                "hurricane4" to R.drawable.map_trop_hurricane4,
                "hurricane_past4" to R.drawable.map_trop_hurricane_past4,
                "hurricane5" to R.drawable.map_trop_hurricane5,
                "hurricane_past5" to R.drawable.map_trop_hurricane_past5
            ).mapKeys { prefix + it.key }
        )
    }

    override fun style(feature: Feature): List<Overlay> {
        // Only point features are drawn; any other feature gives no overlay.
        if (feature !is PointFeature) return emptyList()
        // Only the exact value "HistoryPosition" selects a past icon. Any other value, or none,
        // selects a current one.
        val past = if (feature.properties["stormFeatureType"] == "HistoryPosition") "_past" else ""
        val wind = (feature.properties["max_sustained_wind"] as? Number)?.toDouble()
        val icon = when {
            // A missing, non-numeric or negative wind falls back to storm_type_cd. "HU" gives
            // hurricane with no category number, "TS" gives tropical, and anything else gives
            // depression.
            wind == null || wind < 0 -> when (feature.properties["storm_type_cd"]) {
                "HU" -> "hurricane$past"
                "TS" -> "tropical$past"
                else -> "depression$past"
            }
            // Each bound is exclusive: 38.9 is a depression and 39 a tropical storm; 73.9 is
            // tropical and 74 a hurricane.
            wind < 39 -> "depression$past"
            wind < 74 -> "tropical$past"
            else -> "hurricane$past" + when {
                // Categories by wind: 74–95 is 1, 96–110 is 2, 111–129 is 3, 130–156 is 4, and 157
                // or more is 5. For example, 120 mph gives hurricane3, or hurricane_past3 for a
                // history position.
                wind < 96 -> 1
                wind < 111 -> 2
                wind < 130 -> 3
                wind < 157 -> 4
                else -> 5
            }
        }
        return listOf(marker(feature, prefix + icon))
    }
}
