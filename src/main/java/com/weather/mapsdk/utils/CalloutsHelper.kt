/*
 * Turns the raw property map of a tapped map feature into a flat map of values ready for a
 * callout. updateCalloutsData reads the unit setting from shared preferences and handles local
 * radar entries first. Otherwise it picks a branch from the part of the "id" property after the
 * last underscore. The branches use the private helpers to coerce loosely typed numbers, to bucket
 * severity numbers into a level and color, and to turn angles into direction names.
 * getStormCellType reduces a bit mask to one level. The caller's map is changed, because "id" is
 * removed from it.
 */
package com.weather.mapsdk.utils

import android.content.Context
import com.weather.mapsdk.R
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.models.radar.LocalRadarData
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * All members live in the companion object, so callers use them through the class name without an
 * instance.
 */
internal abstract class CalloutsHelper {
    companion object {
        /**
         * Returns a number from the map data or returns a default number for the value.
         * Handles all integer, long, float, and double values.
         * @param data The data being searched.
         * @param key The key of the data value to retrieve.
         * @param default The default value to return.
         */
        private fun getNumber(data: Map<String, Any?>, key: String, default: Number): Number {
            // A missing key and a key mapped to null both end here with the default.
            val value: Any = data[key]
                ?: return default // value is null in the data
            if (value is Number) {
                return value // value is already a number
            }
            val strNum = value.toString()
            return when {
                // A string made only of digits and minus signs becomes a Long, for example "42"
                // becomes 42L.
                strNum.matches("[0-9-]+".toRegex()) -> {
                    value.toString().toLong()
                }
                // A string like "3.5" or "1e3" becomes a Double (1000.0 for "1e3"). Text such as
                // "abc" matches neither pattern and yields the default.
                strNum.matches("[0-9.Ee-]+".toRegex()) -> {
                    strNum.toDouble()
                }
                else -> {
                    default
                }
            }
        }

        /**
         * Buckets a severity number into a level and a color: exactly 0 gives level 0, up to 3
         * gives level 1, up to 6 gives level 2, and anything above gives level 3. For example, 4.5
         * gives level 2 with "#CC5A0C". Negative values pass the "<= 3" test, so they give level
         * 1.
         */
        private fun getImpactValues(impact: Number): Map<String, Any> {
            val result = mutableMapOf<String, Any>()
            val f = impact.toFloat()
            if (f == 0f) {
                result["impact_type"] = 0
                result["impact_color"] = "#198038"
            } else if (f <= 3) {
                result["impact_type"] = 1
                result["impact_color"] = "#EE9C1B"
            } else if (f <= 6) {
                result["impact_type"] = 2
                result["impact_color"] = "#CC5A0C"
            } else {
                result["impact_type"] = 3
                result["impact_color"] = "#DA1E28"
            }
            return result
        }

        /**
         * Converts degrees to one of 16 cardinal directions from the map_directions resource.
         */
        private fun degreesToCardinal(context: Context, degrees: Double): String {
            var degree = degrees
            // Angles between -180 and 0 are moved into the positive range, for example -90 becomes
            // 270.
            if (degree < 0 && degree > -180) {
                degree += 360
            }
            if (degree > 360 || degree < -180) {
                return "Unknown"
            }
            // Sixteen sectors of 22.5 degrees each. Adding 11.25 centres each sector on its
            // direction, and the modulo folds 360 back to 0. For example, 350 gives 361.25 % 360 =
            // 1.25, which is index 0, and 100 gives 111.25 / 22.5 = 4.94, which is index 4. The
            // resource array is indexed directly by this result.
            val directionsIndex = floor((degree + 360.0 / 32.0) % 360 / (360.0 / 16.0)).toInt()
            val directions = context.resources.getStringArray(R.array.map_directions)
            return directions[directionsIndex]
        }

        /**
         * Only these two feature names get a label; any other value, including null, gives an
         * empty string.
         */
        private fun getTrackPoint(feature: String?): String {
            return when {
                feature == "ForecastPosition" -> "forecast"
                feature == "HistoryPosition" -> "observed"
                else -> ""
            }
        }

        /**
         * Both checks are needed, because the later cast in updateCalloutsData assumes the value
         * is a LocalRadarData.
         */
        private fun isLocalRadar(properties: MutableMap<String, Any?>): Boolean {
            return properties.containsKey("LocalRadarLayer") &&
                    properties["LocalRadarLayer"] is LocalRadarData
        }

        /**
         * Updates the dates and values responsible for displaying the callout data.
         */
        fun updateCalloutsData(context: Context, properties: MutableMap<String, Any?>): Map<String, Any?> {
            // Takes the text after the last underscore, so "layer_StormCells" gives "StormCells".
            // If "id" is absent, toString() yields "null", which reaches the else branch.
            val calloutID = properties["id"].toString().substringAfterLast("_")
            val calloutData = mutableMapOf<String, Any?>()
            // This removes the entry from the caller's own map. Calling again with the same map
            // would therefore see no id.
            properties.remove("id")
            // Get the user's temperature setting
            val tempUnit = TWCMapSDKUnits.fromInt(context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)
                    ?.getInt("TEMP_UNIT", TWCMapSDKUnits.Imperial.value) ?: TWCMapSDKUnits.Imperial.value)
            // The radar check runs before the id dispatch, so a radar entry never reaches the id
            // branches. Its location is stored as the text form of a latitude/longitude map.
            if (isLocalRadar(properties)) {
                val data = properties["LocalRadarLayer"] as LocalRadarData
                val location = mapOf(
                    "latitude" to data.latitude,
                    "longitude" to data.longitude
                )
                calloutData["location"] = location.toString()
                calloutData["site_id"] = data.siteId
                calloutData["status"] = data.status
                calloutData["name"] = data.market?.name
                calloutData["feature_type"] = "LocalRadarLayer"
                return calloutData
            }
            when (calloutID) {
                "StormCells",
                "TestStormCells" -> {
                    // The direction is turned by 180 degrees before naming, so 45 becomes 225.
                    // Missing values count as 0, which gives 180.
                    val stormDir = degreesToCardinal(context, ((getNumber(properties, "storm_dir", 0).toInt() + 180) % 360).toDouble())
                    // The speed is taken as meters per second. The metric branch shows it as it
                    // is, and the imperial branch converts it to mph.
                    val stormSpeed = getNumber(properties, "storm_speed", 0).toDouble()
                    val precipRate = getNumber(properties, "PR", 0).toFloat()
                    val maxHailSize = getNumber(properties, "MH", 0).toFloat()

                    // storm_type is read as a bit mask and reduced to one level by
                    // getStormCellType.
                    calloutData["storm_type"] = getStormCellType(getNumber(properties, "storm_type", 0).toInt())
                    calloutData["storm_id"] = properties["storm_id"]
                    calloutData["storm_dir"] = stormDir
                    // In metric, hail size in inches is multiplied by 25.4, so 1.0 becomes "25.4".
                    // In imperial, the rate in mm/hr is converted to in/hr, so 25 becomes 0.98,
                    // formatted as "1.0".
                    if (tempUnit == TWCMapSDKUnits.Metric) {
                        calloutData["storm_speed"] = stormSpeed.roundToInt()
                        calloutData["storm_speed_unit"] = "m/s"
                        calloutData["precip_rate_unit"] = "mm/hr"
                        calloutData["precip_rate"] = String.format(Locale.US, "%.0f", precipRate)
                        // inches to millimeters
                        calloutData["max_hail_size"] = String.format(Locale.US, "%.1f", maxHailSize * 25.4f)
                        calloutData["max_hail_size_units"] = "mm"
                    } else {
                        calloutData["storm_speed"] = SpeedUnit.METERS_PER_SECOND.toMilesPerHour(stormSpeed).roundToInt()
                        calloutData["storm_speed_unit"] = "mph"
                        calloutData["precip_rate_unit"] = "in/hr"
                        // millimeters to inches
                        calloutData["precip_rate"] = String.format(Locale.US, "%.1f", precipRate * 0.0393701f)
                        calloutData["max_hail_size"] = String.format(Locale.US, "%.1f", maxHailSize)
                        calloutData["max_hail_size_units"] = "in"
                    }

                    // Each of the five potentials goes through getImpactValues. A missing value
                    // counts as 0, which gives level 0.
                    var impactValues = getImpactValues(getNumber(properties, "FP", 0))
                    calloutData["flood_potential"] = impactValues["impact_type"]
                    calloutData["flood_potential_color"] = impactValues["impact_color"]

                    impactValues = getImpactValues(getNumber(properties, "HP", 0))
                    calloutData["hail_potential"] = impactValues["impact_type"]
                    calloutData["hail_potential_color"] = impactValues["impact_color"]

                    impactValues = getImpactValues(getNumber(properties, "WP", 0))
                    calloutData["wind_potential"] = impactValues["impact_type"]
                    calloutData["wind_potential_color"] = impactValues["impact_color"]

                    impactValues = getImpactValues(getNumber(properties, "TP", 0))
                    calloutData["tornado_potential"] = impactValues["impact_type"]
                    calloutData["tornado_potential_color"] = impactValues["impact_color"]

                    impactValues = getImpactValues(getNumber(properties, "HS", 0))
                    calloutData["overall_potential"] = impactValues["impact_type"]
                    calloutData["overall_potential_color"] = impactValues["impact_color"]

                    // The cast needs validTime to be a Long; a missing value or any other type
                    // makes it throw.
                    calloutData["valid_time"] = properties["validTime"] as Long
                    // Probabilities are rounded to whole numbers. Locale.US keeps the output free
                    // of locale-specific digits and separators.
                    calloutData["hail_probability"] = String.format(Locale.US, "%.0f", getNumber(properties, "PH", 0).toFloat())
                    calloutData["hail_probability_unit"] = "percentage"
                    calloutData["severe_hail_probability"] = String.format(Locale.US, "%.0f", getNumber(properties, "PS", 0).toFloat())
                    calloutData["severe_hail_probability_unit"] = "percentage"
                    // feature_type repeats whichever of the two ids matched.
                    if (calloutID == "StormCells") {
                        calloutData["feature_type"] = "StormCells"
                    } else {
                        calloutData["feature_type"] = "TestStormCells"
                    }
                }
                "TropicalTracks",
                "TestTropicalTracks" -> {
                    // The speed stays 0 unless heading holds a numeric storm_spd value.
                    var stormSpeed = 0f
                    calloutData["track_point_type"] = properties["storm_type_cd"] as? String
                    calloutData["track_point_sub_type"] = properties["storm_sub_type_cd"] as? String
                    calloutData["track_name"] = properties["storm_name"] as? String
                    calloutData["track_point_location"] = properties["track_point_location"] as? String
                    calloutData["storm_id"] = properties["storm_id"] as? String
                    calloutData["track_point"] = getTrackPoint(properties["stormFeatureType"] as? String)
                    // heading must be a HashMap or null, or this cast throws. The cardinal
                    // direction is set only when both keys are present.
                    val stormInfo = properties["heading"] as HashMap<*, *>?
                    if (stormInfo != null && stormInfo.containsKey("storm_dir_cardinal") && stormInfo.containsKey("storm_spd")) {
                        val speed = stormInfo["storm_spd"]
                        if (speed is Number) {
                            stormSpeed = speed.toFloat()
                        }
                        calloutData["track_point_dir_cardinal"] = stormInfo["storm_dir_cardinal"].toString()
                    }
                    // Missing wind values default to -1. In imperial they show as "-1"; in metric
                    // the -1 is converted before display.
                    val maxWind = getNumber(properties, "max_sustained_wind", -1)
                    val windGust = getNumber(properties, "wind_gust", -1)
                    // The source winds are taken as mph. Metric converts all three speeds to km/h,
                    // while imperial formats them unchanged; both round to whole numbers.
                    if (tempUnit == TWCMapSDKUnits.Metric) {
                        calloutData["track_point_max_wind"] = String.format(
                            Locale.US, "%.0f",
                            SpeedUnit.MILES_PER_HOUR.toKilometersPerHour(maxWind.toFloat())
                        )
                        calloutData["track_point_max_wind_units"] = "km/h"
                        calloutData["track_point_wind_gust"] = String.format(
                            Locale.US, "%.0f",
                            SpeedUnit.MILES_PER_HOUR.toKilometersPerHour(windGust.toFloat())
                        )
                        calloutData["track_point_wind_gust_units"] = "km/h"
                        calloutData["track_point_speed"] = String.format(
                            Locale.US, "%.0f",
                            SpeedUnit.MILES_PER_HOUR.toKilometersPerHour(stormSpeed)
                        )
                        calloutData["track_point_speed_units"] = "km/h"
                    } else {
                        calloutData["track_point_max_wind"] = String.format(Locale.US, "%.0f", maxWind.toFloat())
                        calloutData["track_point_max_wind_units"] = "mph"
                        calloutData["track_point_wind_gust"] = String.format(Locale.US, "%.0f", windGust.toFloat())
                        calloutData["track_point_wind_gust_units"] = "mph"
                        calloutData["track_point_speed"] = String.format(Locale.US, "%.0f", stormSpeed)
                        calloutData["track_point_speed_units"] = "mph"
                    }
                    // A value that is not a String becomes null instead of throwing.
                    calloutData["track_point_datetime"] = properties["adv_dt_tm"] as? String
                    if (calloutID == "TropicalTracks") {
                        calloutData["feature_type"] = "TropicalTracks"
                    } else {
                        calloutData["feature_type"] = "TestTropicalTracks"
                    }
                }
                "Earthquakes" -> {
                    // Magnitude shows one decimal, so 4 becomes "4.0".
                    calloutData["magnitude"] = String.format(Locale.US, "%.1f", getNumber(properties, "mag", 0).toFloat())
                    calloutData["valid_time"] = properties["validTime"] as Long
                    calloutData["feature_type"] = "Earthquakes"
                }
                "Alerts Layer" -> {
                    // The two effective-time values are copied as they are and may be null. The
                    // later fields use toString(), so a missing value becomes the text "null".
                    calloutData["effective_time_local_timezone"] = properties["effectiveTimeLocalTimeZone"]
                    calloutData["effective_time_local"] = properties["effectiveTimeLocal"]
                    calloutData["country_code"] = properties["countryCode"].toString()
                    calloutData["significance"] = properties["significance"].toString()
                    calloutData["phenomena"] = properties["phenomena"].toString()
                    calloutData["category"] = properties["category"].toString()
                    calloutData["alert_color"] = properties["fillColor"].toString()
                    calloutData["feature_type"] = "Alerts Layer"
                    calloutData["detail_key"] = properties["detailKey"].toString()
                    calloutData["event_description"] = properties["event_description"].toString()
                    calloutData["event_description_es"] = properties["event_description_es"].toString()
                }
                else -> {
                    // Any other id yields a map holding only an empty feature_type.
                    calloutData["feature_type"] = ""
                }
            }
            return calloutData
        }

        /**
         * Bits are checked in a fixed priority: 0x8 first, then 0x10, 0x4, 0x2 and 0x1. So 0x18
         * gives 5, because 0x8 wins, 0x14 gives 4, and 0 gives 0.
         */
        fun getStormCellType(type: Int): Int {
            return when {
                (type and 0x8) != 0 -> 5
                (type and 0x10) != 0 -> 4
                (type and 0x4) != 0 -> 3
                (type and 0x2) != 0 -> 2
                (type and 0x1) != 0 -> 1
                else -> 0
            }
        }
    }
}
