/*
 * Models the JSON product info of the SUN tile service and turns its runs into time sequences. A
 * decoder that ignores unknown keys reads SunRasterSeries, which is a map of products.
 * calculateTimeSequences splits each product's runs into observations and forecast runs. Small
 * helpers build the tile size and stencil query parts of tile URLs.
 */
package com.weather.pangea.source.raster

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.source.SunStencil
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads product info; fields the source does not use are skipped.
 */
internal val sunRasterInfoDecoder = Json { ignoreUnknownKeys = true }

/**
 * Product info of the SUN tile service: its top zoom level, extent and the times it has data for.
 */
@Serializable
internal class SunRasterProduct(
    val maxZoom: Int,
    val bb: SunBoundingBox = SunBoundingBox(),
    val series: List<SunRasterRun> = emptyList()
) {
    /**
     * Observed times (runs without forecast times) form one sequence; each forecast run forms its own,
     * latest run first.
     */
    fun calculateTimeSequences(validity: Validity): List<TimeSequence> {
        // Runs with forecast times go to the first list. Example: runs ts=100 (no fts), ts=200
        // with fts [260, 230], and ts=50 (no fts) give one observed sequence at 50, 100. They also
        // give one forecast sequence for run 200, at 230, 260.
        val (forecasts, observed) = series.partition { it.fts.isNotEmpty() }
        // With no observed runs this yields no sequence at all, not an empty one.
        val observedSequence = observed.map { it.ts }.sorted().map { DataTimeInstant(instant(it), validity) }
            .takeIf { it.isNotEmpty() }?.let { listOf(TimeSequence(it, null)) } ?: emptyList()
        // The observed sequence comes first, then forecast runs newest first. Each forecast time
        // also carries its run's time.
        return observedSequence + forecasts.sortedByDescending { it.ts }.map { run ->
            TimeSequence(run.fts.sorted().map { DataTimeInstant(instant(it), validity, instant(run.ts)) }, instant(run.ts))
        }
    }

    private fun instant(epochSeconds: Long) = Instant.fromEpochSeconds(epochSeconds)
}

/**
 * A run at [ts] (epoch seconds) with its forecast times [fts]; an observation has none.
 */
@Serializable
internal class SunRasterRun(val ts: Long, val fts: List<Long> = emptyList())

/**
 * Extent in degrees.
 */
@Serializable
internal class SunBoundingBox(val n: Double = 90.0, val s: Double = -90.0, val e: Double = 180.0, val w: Double = -180.0) {
    /**
     * The edges are passed as west, south, east, north in that order.
     */
    val bounds: GeoBounds get() = GeoBounds(w, s, e, n)
}

/**
 * Product info of a product set, by product key.
 */
@Serializable
internal class SunRasterSeries(val seriesInfo: Map<String, SunRasterProduct>)

/**
 * @return The tile URL query part asking for 512 pixel tiles, empty for the default 256.
 */
internal fun getSunTileSizeQueryParam(tileSize: Size): String = if (tileSize == Tile.SIZE_512) "&tilesize=512" else ""

/**
 * @return The tile URL query part selecting [stencil], empty without one.
 */
internal fun getQuery(stencil: SunStencil?): String = stencil?.let { "&stencil=${it.name}" } ?: ""
