/*
 * Registers the plot icon at construction. For each feature it returns that icon plus a text
 * marker showing the temperature, rounded to a whole degree and converted to Celsius when the
 * stored unit is Metric.
 */
package com.weather.mapsdk.styler

import android.content.Context
import com.weather.mapsdk.R
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.pangea.data.Feature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.TextMarker
import kotlin.math.roundToInt

/**
 * Draws each temperature plot as the plot icon with its temperature ("temperature", in
 * Fahrenheit) in the unit of the MAP_SETTINGS preferences.
 */
internal class TWCMapSDKTempPlotsStyler(
    private val context: Context,
    mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler() {
    init {
        addImages(context, mapboxViewport, mapOf("temperature_plot" to R.drawable.temperature_plot_icon))
    }

    override fun style(feature: Feature): List<Overlay> {
        // A missing or non-numeric temperature gives the icon alone, with no text.
        val fahrenheit = (feature.properties["temperature"] as? Number)?.toDouble()
            ?: return listOf(marker(feature, "temperature_plot"))
        // Preferences are read on every style call, so a unit change applies to features styled
        // after it. A missing or unknown stored value counts as imperial.
        val unit = TWCMapSDKUnits.fromInt(
            context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)
                .getInt("TEMP_UNIT", TWCMapSDKUnits.Imperial.value)
        )
        // For example, 50 °F gives (50 − 32) × 5 / 9 = 10, and 33 °F gives 0.56, shown as 1°.
        val value = if (unit == TWCMapSDKUnits.Metric) (fahrenheit - 32) * 5 / 9 else fahrenheit
        return listOf(
            marker(feature, "temperature_plot"),
            TextMarker("${value.roundToInt()}°", feature.bounds.getCenter())
        )
    }
}
