/*
 * Turns earthquake features into image markers. style keeps only features with magnitude from 1.5
 * to 10 and an age of at most 24 hours. It picks one of four icons by age band and scales the icon
 * by magnitude. A missing or wrongly typed mag or validTime reads as 0, which the filter then
 * rejects: a magnitude of 0 is too small, and a time of 0 makes the age far too large.
 */
package com.weather.mapsdk.styler

import android.content.Context

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.weather.mapsdk.R
import com.weather.mapsdk.utils.toBitmap
import com.weather.pangea.data.Feature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions

import java.util.Date

import kotlin.math.max

internal class TWCMapSDKEarthquakeStyler(
    private val context: Context,
    private val mapboxViewport: MapboxViewport,
) : TWCMapSDKDefaultStyler() {

    override fun style(feature: Feature): List<ImageMarker> {
        val magnitude = getMagnitude(feature)
        val ageHours = getAgeHours(feature)

        // A validTime in the future gives a negative age, which still passes this check.
        if (magnitude in 1.5..10.0 && ageHours <= 24) {
            return listOf(imageMarkerForFeature(feature))
        } else {
            return emptyList()
        }
    }

    private fun imageMarkerForFeature(feature: Feature): ImageMarker {
        val icon = getIconNameForFeature(feature)
        val images = mapOf(
            "earthquake_date1" to R.drawable.map_earthquake_date1,
            "earthquake_date2" to R.drawable.map_earthquake_date2,
            "earthquake_date3" to R.drawable.map_earthquake_date3,
            "earthquake_date4" to R.drawable.map_earthquake_date4
        )
        // This runs each time a marker is built and registers all four images under the names the
        // style's source refers to. A drawable that fails to load is simply not added.
        images.forEach {
            val bitmap = VectorDrawableCompat.create(
                context.resources,
                it.value,
                context.theme,
            )?.toBitmap()
            // ignore nulls.  If we can't load, we won't add it or try to use it
            bitmap?.let { loaded ->
                mapboxViewport.images.add(it.key, Image(loaded))
            }
        }
        val style = ImageStyle(
            ImageStyleOptions()
                .withSource(icon)
                .withScale(getRadiusForFeature(feature, 0.6, 1.4))
        )
        return ImageMarker(
            feature.bounds.getCenter(),
            OverlayOptions().withStyle(style)
        )
    }

    private fun getMagnitude(feature: Feature): Double {
        return (feature.properties["mag"] as? Number)?.toDouble() ?: 0.0
    }

    /**
     * This maps magnitude linearly onto the radius range, with values below 1.5 raised to 1.5.
     * With radii 0.6 to 1.4, magnitude 5.75 gives 0.6 + 4.25 × (0.8 / 8.5) = 1.0, and magnitude 10
     * gives 1.4.
     */
    private fun getRadiusForFeature(
        feature: Feature,
        minimumRadius: Double,
        maximumRadius: Double,
    ): Double {
        val minimumMagnitude = 1.5
        val maximumMagnitude = 10.0
        val magnitude = max(minimumMagnitude, getMagnitude(feature))
        val relativeMagnitude = magnitude - minimumMagnitude
        val relativeMagnitudeRange = maximumMagnitude - minimumMagnitude

        val radiusRange = maximumRadius - minimumRadius
        val radiusPerMagnitude = radiusRange / relativeMagnitudeRange
        return minimumRadius + (relativeMagnitude * radiusPerMagnitude)
    }

    private fun getValidTimeMS(feature: Feature): Long {
        return (feature.properties["validTime"] as? Long) ?: 0L
    }

    private fun getAgeHoursForValidTimeMS(validTimeMS: Long): Double {
        // Both times are cut to whole seconds before the difference is taken, so 7200000 ms ago
        // gives 7200 s, which is 2.0 hours.
        val validSec = validTimeMS / 1000
        val curSec = Date().time / 1000

        val hoursPerSecond = 1.0 / 3600.0

        return (curSec - validSec) * hoursPerSecond
    }

    private fun getAgeHours(feature: Feature): Double {
        return getAgeHoursForValidTimeMS(getValidTimeMS(feature))
    }

    private fun getIconNameForFeature(feature: Feature): String {
        val age = getAgeHours(feature)
        // An age of 3 hours maps to date1, 10 to date2 and 20 to date3. An age of exactly 24 still
        // passes style's filter and gets date4.
        return when {
            age < 6 -> "earthquake_date1"
            age < 12 -> "earthquake_date2"
            age < 24 -> "earthquake_date3"
            else -> "earthquake_date4"
        }
    }

    companion object
}
