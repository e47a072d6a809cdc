/*
 * Checks that CalloutsHelper.updateCalloutsData turns feature properties into callout values for
 * storm cells, tropical tracks, earthquakes, alerts and local radar sites. Each check first writes
 * the unit setting into the MAP_SETTINGS preferences, then builds a one-point GeoJSON collection
 * and parses it with parseGeoJson. It then tags the properties with a layer id and reads the
 * requested keys back in order. The same fixtures are compared in both unit settings, so a change
 * to a conversion shows up as a changed number.
 */
package com.weather.mapsdk.utils

import android.content.Context
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.pangea.data.parseGeoJson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalloutsHelperTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Shared storm-cell properties. With setting 0, speed 10 becomes 22 mph, rate 25.4 becomes
     * "1.0" in/hr and hail 1.5 stays "1.5" in. With setting 1, speed stays 10 m/s, rate is shown
     * as "25" mm/hr and hail becomes "38.1" mm (1.5 × 25.4).
     */
    private val cell = """{"storm_type":24,"storm_dir":90,"storm_speed":10,"PR":25.4,"MH":1.5,"validTime":1797377100000}"""
    /**
     * Shared track point. Winds 100 and 115 and speed 12 pass through unchanged as mph with
     * setting 0, and become 161, 185 and 19 km/h with setting 1. The HistoryPosition feature type
     * is reported as "observed".
     */
    private val track = """{"storm_type_cd":"HU","stormFeatureType":"HistoryPosition","max_sustained_wind":100,"wind_gust":115,"heading":{"storm_dir_cardinal":"NW","storm_spd":12}}"""

    /**
     * commit() stores TEMP_UNIT synchronously, so the next updateCalloutsData call already sees
     * the new setting.
     */
    private fun units(value: Int) = ctx.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE).edit().putInt("TEMP_UNIT", value).commit()

    /** Callout data of a GeoJSON point with [props], as the layer [id] delivers it. */
    private fun callout(id: String, props: String, vararg keys: String): List<Any?> {
        val json = """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[-97,35]},"properties":$props}]}"""
        // getOrThrow makes a malformed fixture fail the test, and single() requires exactly one
        // parsed feature.
        val properties = parseGeoJson(json.byteInputStream(), { false }).getOrThrow().single().properties
        // The template turns every key into a String. The id is put last, so it replaces any id
        // property from the fixture; the callout code takes feature_type from that id.
        val data = CalloutsHelper.updateCalloutsData(ctx, properties.entries.associate { "${it.key}" to it.value }.toMutableMap().apply { put("id", id) })
        // A key the helper did not fill comes back as null rather than failing, so nulls take part
        // in the comparison.
        return keys.map { data[it] }
    }

    @Test
    fun calloutDataOfEachLayerInBothUnits() {
        units(0)
        // storm_type 24 gives 5, the same value getStormCellType returns for 0x18, and storm_dir
        // 90 is reported as "W". feature_type is the id's last underscore-separated segment.
        assertEquals(listOf(5, "W", 22, "mph", "1.0", "in/hr", "1.5", "in", 1797377100000L, "StormCells"),
            callout("feature_stormCells_StormCells", cell, "storm_type", "storm_dir", "storm_speed", "storm_speed_unit", "precip_rate", "precip_rate_unit", "max_hail_size", "max_hail_size_units", "valid_time", "feature_type"))
        assertEquals(listOf("100", "115", "12", "mph", "NW", "observed", "TestTropicalTracks"),
            callout("feature_tropicalTracks_TestTropicalTracks", track, "track_point_max_wind", "track_point_wind_gust", "track_point_speed", "track_point_speed_units", "track_point_dir_cardinal", "track_point", "feature_type"))
        assertEquals(listOf("4.2", 1797377100000L, "Earthquakes"), callout("feature_earthquakes_Earthquakes", """{"mag":4.2,"validTime":1797377100000}""", "magnitude", "valid_time", "feature_type"))
        // The alert has no event description, and the callout holds the text "null" rather than a
        // null value.
        assertEquals(listOf("US", "TO", "null", "Alerts Layer"), callout("a_Alerts Layer", """{"countryCode":"US","phenomena":"TO"}""", "country_code", "phenomena", "event_description", "feature_type"))
        // A radar site is passed as an object under the "LocalRadarLayer" key instead of as
        // GeoJSON properties.
        val site = LocalRadarData("KATL", "priradKATL", 33.36, -84.57, 230.0, "online", LocalRadarData.Market("Atlanta"))
        assertEquals(listOf("KATL", "online", "Atlanta", "LocalRadarLayer"),
            CalloutsHelper.updateCalloutsData(ctx, mutableMapOf("id" to "x", "LocalRadarLayer" to site)).let { d -> listOf("site_id", "status", "name", "feature_type").map { d[it] } })
        // From here on the metric setting applies; the id differs, but only its last segment
        // matters.
        units(1)
        assertEquals(listOf(10, "m/s", "25", "mm/hr", "38.1", "mm"),
            callout("feature_stormCells_TestStormCells", cell, "storm_speed", "storm_speed_unit", "precip_rate", "precip_rate_unit", "max_hail_size", "max_hail_size_units"))
        assertEquals(listOf("161", "185", "19", "km/h"), callout("x_TropicalTracks", track, "track_point_max_wind", "track_point_wind_gust", "track_point_speed", "track_point_speed_units"))
    }

    @Test
    fun stormCellRules() {
        // Raw values map as 0x18→5, 0x10→4, 0x6→3, 0x2→2 and 0x1→1, while both 0x0 and 0x20 give
        // 0.
        assertEquals(listOf(5, 4, 3, 2, 1, 0, 0), listOf(0x18, 0x10, 0x6, 0x2, 0x1, 0x0, 0x20).map { CalloutsHelper.getStormCellType(it) })
        units(0)
        // impact: only 0 is none, then up to 3, up to 6, above; text is read as a number, unreadable text as 0
        assertEquals(listOf(1, "#EE9C1B", 2, 3, 0, 0, "ESE"), callout("x_StormCells", """{"storm_type":0,"storm_dir":300,"FP":-1,"HP":"6","WP":"6.01","TP":"abc","HS":0,"validTime":1797377100000}""",
            "flood_potential", "flood_potential_color", "hail_potential", "wind_potential", "tornado_potential", "overall_potential", "storm_dir"))
        // With no wind property at all, the max wind text is "-1".
        assertEquals("-1", callout("x_TropicalTracks", "{}", "track_point_max_wind").single())
        // a storm type decoded as a floating value, or missing
        assertEquals(listOf(5, 0), listOf("""{"storm_type":24.0,"validTime":1797377100000}""", """{"validTime":1797377100000}""").map { callout("x_StormCells", it, "storm_type").single() })
    }
}
