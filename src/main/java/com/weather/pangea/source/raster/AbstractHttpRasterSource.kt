/*
 * Downloads raster tiles over HTTP and passes them to a shared tiled-source helper that runs the
 * fetches and keeps the tiles. The helper calls back into downloadTile through a strategy object.
 * downloadTile builds a request with the subclass's createRequest and decodes the body into a
 * bitmap. It then returns a loaded tile, or logs a warning and returns the tile marked failed.
 * fetch only forwards the options and casts the helper's progress to bitmap tiles. dispose
 * completes the helper before it cancels the scope the downloads run in.
 */
package com.weather.pangea.source.raster

import android.graphics.Bitmap
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.TileState
import com.weather.pangea.data.bitmapFrom
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpRequest
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.TiledSourceSupport
import com.weather.pangea.source.TiledSourceSupportStrategy
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A [RasterSource] that downloads its image tiles over HTTP and keeps up to tileLimit of them cached.
 */
abstract class AbstractHttpRasterSource internal constructor(
    private val httpClient: HttpClient,
    coroutineContext: CoroutineContext,
    tileLimit: Int,
    tileScheme: TileScheme,
    id: String
) : RasterSource(id) {

    /**
     * SupervisorJob keeps one failed download from cancelling the other coroutines in this scope.
     */
    protected val scope = CoroutineScope(SupervisorJob() + coroutineContext)

    private val support = TiledSourceSupport(scope, tileScheme, tileLimit, object : TiledSourceSupportStrategy {
        // The qualified this is required here: an unqualified call inside the anonymous object
        // would resolve to this override itself and recurse.
        override suspend fun downloadTile(tile: DataTile<*>) = this@AbstractHttpRasterSource.downloadTile(tile)
    })

    /**
     * @return The request for the image of [tile] at [time].
     */
    internal abstract fun HttpClient.createRequest(tile: Tile, time: DataTime?): HttpRequest

    /**
     * @return A description of the request to [url] for the log.
     */
    internal abstract fun createLoggingData(url: String): String

    private suspend fun downloadTile(tile: DataTile<*>): DataTile<*> {
        val request = httpClient.createRequest(tile, tile.time)
        // A body that cannot be decoded as a bitmap throws inside the buffer callback, so a
        // non-image response is never wrapped as a tile.
        val result = request.executeForDataBuffer { bitmapFrom(this) ?: throw IOException("Tile is not an image") }
        if (result is HttpSuccess) {
            return DataTile(tile.x, tile.y, tile.z, tile.size, tile.time, result.result as Bitmap, TileState.LOADED, tile.scheme)
        }
        val severity = Severity.Warn
        // The log text is built only when warnings pass the configured minimum severity, and each
        // configured writer gets the same message.
        if (PangeaLogConfig.minSeverity <= severity) {
            val text = "Tile failed with $result, ${createLoggingData(request.settings.url)}"
            val tag = "${PangeaLogConfig.tag}: AbstractHttpRasterSource"
            for (writer in PangeaLogConfig.logWriterList) {
                writer.log(severity, text, tag, null)
            }
        }
        // A failed download still yields a tile, with its state changed to FAILED, rather than an
        // exception.
        return tile.changeState(TileState.FAILED)
    }

    @Suppress("UNCHECKED_CAST")
    override fun fetch(
        tiles: List<DataTile<*>>,
        options: RasterFetchOptions,
        callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit
    ): FetchProgress<List<DataTile<Bitmap>>>? =
        support.fetch(tiles, options.blend, options.preload, options.previous) {
            callback(it as FetchProgress<List<DataTile<Bitmap>>>)
        } as FetchProgress<List<DataTile<Bitmap>>>?

    override fun dispose() {
        // The helper is completed before the scope is cancelled, and only then is the base class
        // disposed.
        support.complete()
        scope.cancel()
        super.dispose()
    }
}
