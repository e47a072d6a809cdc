/*
 * Keeps a Mapbox custom raster source in step with the latest bitmap tiles. It answers the
 * source's per-tile requests from a cached map of bitmaps and records, per tile id, whether the
 * source holds nothing, a transparent placeholder or the real image. updateTiles replaces the
 * cache, then either resets every tracked tile when the tileset changes or pushes only tiles whose
 * recorded state allows an update. Nothing reaches Mapbox until updateMapboxStyle supplies a
 * style, and a null style drops all tracking. Mapbox requests pass through trackTile and
 * buildTileUpdate, which together decide what, if anything, to send.
 */
package com.weather.pangea.mapbox.custom.raster

import android.graphics.Bitmap
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.CustomRasterSourceTileData
import com.mapbox.maps.CustomRasterSourceTileStatus
import com.mapbox.maps.Style
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.createTransparentBitmap
import com.weather.pangea.data.pixelDimensions
import com.weather.pangea.mapbox.internal.MapboxRasterSourceTileData
import com.weather.pangea.mapbox.internal.addCustomRasterSource
import com.weather.pangea.mapbox.internal.removeSource
import com.weather.pangea.mapbox.internal.setRasterData
import com.weather.pangea.mapbox.internal.toMapboxId
import com.weather.pangea.source.Tileset
import kotlin.ranges.coerceAtLeast

/**
 * Manages a Mapbox custom raster source.  Tiles are set with [updateTiles] and are sent to Mapbox
 * when it requests them.
 *
 * [sourceId] is the id of the source in the Mapbox style.
 *
 * [blendingEnabled] when `true`, [CustomRasterSourceTileStatus.OPTIONAL] tiles are rendered with a
 * bitmap when one is available.  When `false`, optional tiles are cleared from the source.
 *
 * [sendPlaceholderForMissingTiles] when `true`, [CustomRasterSourceTileStatus.REQUIRED] tiles with
 * no data available are set to a transparent placeholder image.
 */
class CustomRasterSource internal constructor(
    private val sourceId: String,
    private var blendingEnabled: Boolean,
    private val sendPlaceholderForMissingTiles: Boolean
) {
    private var currentTileset: Tileset? = null
    private var mapboxStyle: Style? = null
    internal var sourceExists: Boolean = false
        private set
    /**
     * Tracks each tile Mapbox has requested and not yet marked NOT_NEEDED, with its latest request
     * status and what image was sent for it.
     */
    private val tilesInSource = LinkedHashMap<CanonicalTileID, TileStatus>()
    /**
     * A null bitmap means no data is available for that tile yet.
     */
    private var currentTiles: Map<CanonicalTileID, Bitmap?> = emptyMap()

    internal fun updateTiles(currentTileset: Tileset?, tiles: List<DataTile<Bitmap>>) {
        val tilesetChanged = currentTileset != this.currentTileset
        this.currentTileset = currentTileset
        // The map is sized to the tile count, but never below 16.
        this.currentTiles = LinkedHashMap<CanonicalTileID, Bitmap?>(tiles.size.coerceAtLeast(16))
            .apply {
                tiles.forEach {
                    val mapId = it.toMapboxId()
                    val bitmap = it.data
                    // convertEmpty runs after currentTileset is assigned, so the lazy
                    // transparentImage can be built from the new tileset.
                    this[mapId] = bitmap?.convertEmpty()
                }
            }
        // A tileset change, including null to non-null, resets every tracked tile and resends it.
        // Otherwise render sends only tiles whose recorded state still allows an update.
        if (tilesetChanged) {
            mapboxStyle?.also { style ->
                if (currentTileset != null && !sourceExists) {
                    // This covers the case where the style arrived before any tileset existed.
                    createSource(style, currentTileset)
                }
                clear(style)
            }
        } else {
            mapboxStyle?.render()
        }
    }

    internal fun updateBlendingEnabled(blendingEnabled: Boolean) {
        this.blendingEnabled = blendingEnabled
        // Turning blending off clears optional tiles that still hold data. Turning it on sends
        // nothing here, and later requests or renders fill those tiles.
        if (!blendingEnabled && sourceExists) {
            mapboxStyle?.run {
                setRasterData(
                    this, sourceId,
                    tilesInSource.mapNotNull { (key, value) ->
                        if (value.status == CustomRasterSourceTileStatus.OPTIONAL &&
                            value.dataState != TileDataState.NOT_IN_SOURCE
                        ) {
                            // Replacing the value of an existing key is not a structural change to
                            // the LinkedHashMap, so the iteration can continue.
                            tilesInSource[key] = value.copy(dataState = TileDataState.NOT_IN_SOURCE)
                            MapboxRasterSourceTileData(key, null)
                        } else {
                            null
                        }
                    }
                )
            }
        }
    }

    internal fun updateMapboxStyle(mapboxStyle: Style?) {
        this.mapboxStyle = mapboxStyle
        when (mapboxStyle) {
            null -> {
                // Tracking is dropped so that tiles for a new style start from NOT_IN_SOURCE.
                sourceExists = false
                tilesInSource.clear()
            }
            else -> {
                // A new style gets the source added again whenever a tileset is known.
                // sourceExists is not checked first.
                currentTileset?.run {
                    createSource(mapboxStyle, this)
                }
            }
        }
    }

    internal fun dispose() {
        // Tracking state is left unchanged here.
        if (sourceExists) {
            mapboxStyle?.run {
                removeSource(this, sourceId)
            }
        }
    }

    private fun createSource(style: Style, tileset: Tileset) {
        sourceExists = true
        addCustomRasterSource(
            style, sourceId,
            tileset.tileSize.width.toInt(),
            tileset.zoomRange.first,
            tileset.zoomRange.last
        ) { tile, status ->
            when (status) {
                CustomRasterSourceTileStatus.REQUIRED -> {
                    handleRequiredTileRequest(tile)
                }
                CustomRasterSourceTileStatus.OPTIONAL -> {
                    handleOptionalTileRequest(tile)
                }
                CustomRasterSourceTileStatus.NOT_NEEDED -> {
                    // Dropping the entry means a later request for this tile starts again from
                    // NOT_IN_SOURCE.
                    tilesInSource.remove(tile)
                }
                else -> throw IllegalArgumentException("Unknown tile status, $status")
            }
        }
    }

    /**
     * Nothing is sent if the tile already holds its image, or if it holds a placeholder and there
     * is still no bitmap.
     */
    private fun handleRequiredTileRequest(id: CanonicalTileID) {
        trackTile(id, CustomRasterSourceTileStatus.REQUIRED)
            .buildTileUpdate(id, currentTiles[id])
            ?.let { data ->
                mapboxStyle?.run {
                    setRasterData(this, sourceId, listOf(data))
                }
            }
    }

    private fun handleOptionalTileRequest(id: CanonicalTileID) {
        val status = trackTile(id, CustomRasterSourceTileStatus.OPTIONAL)
        // With blending off, an optional tile is cleared only once. Repeated requests for it send
        // nothing.
        if (!blendingEnabled) {
            if (status.dataState != TileDataState.NOT_IN_SOURCE) {
                tilesInSource[id] = status.copy(dataState = TileDataState.NOT_IN_SOURCE)
                mapboxStyle?.run {
                    setRasterData(this, sourceId, listOf(MapboxRasterSourceTileData(id, null)))
                }
            }
        } else {
            status.buildTileUpdate(id, currentTiles[id])
                ?.let { data ->
                    mapboxStyle?.run {
                        setRasterData(this, sourceId, listOf(data))
                    }
                }
        }
    }

    /**
     * A new tile starts as NOT_IN_SOURCE. A change of status keeps the recorded dataState.
     */
    private fun trackTile(id: CanonicalTileID, status: CustomRasterSourceTileStatus): TileStatus {
        val current = tilesInSource[id]
        return when {
            current == null -> {
                val newStatus = TileStatus(TileDataState.NOT_IN_SOURCE, status)
                tilesInSource[id] = newStatus
                newStatus
            }
            current.status != status -> {
                val newStatus = current.copy(status = status)
                tilesInSource[id] = newStatus
                newStatus
            }
            else -> current
        }
    }

    /**
     * Returns the data to send and records the resulting dataState, or returns null when nothing
     * should be sent. Example: a REQUIRED tile with no bitmap and placeholders enabled is sent
     * transparentImage and becomes PLACEHOLDER. Once its bitmap arrives, the PLACEHOLDER branch
     * sends it and records IN_SOURCE.
     */
    private fun TileStatus.buildTileUpdate(
        id: CanonicalTileID,
        bitmap: Bitmap?
    ): CustomRasterSourceTileData? =
        when (dataState) {
            // A tile that already holds its real image is never sent again.
            TileDataState.IN_SOURCE -> null
            TileDataState.PLACEHOLDER -> {
                bitmap?.let {
                    tilesInSource[id] = copy(dataState = TileDataState.IN_SOURCE)
                    MapboxRasterSourceTileData(id, it)
                }
            }
            TileDataState.NOT_IN_SOURCE -> {
                when {
                    // An OPTIONAL tile gets data here only while blending is enabled, and it never
                    // gets a placeholder.
                    status == CustomRasterSourceTileStatus.REQUIRED || blendingEnabled -> {
                        when {
                            bitmap != null -> bitmap
                            status == CustomRasterSourceTileStatus.REQUIRED &&
                                    sendPlaceholderForMissingTiles -> transparentImage
                            else -> null
                        }
                    }
                    else -> null
                }?.let {
                    // If the bitmap is itself transparentImage, after convertEmpty, the tile is
                    // recorded as IN_SOURCE rather than PLACEHOLDER.
                    tilesInSource[id] = copy(
                        dataState = if (bitmap == it) TileDataState.IN_SOURCE
                        else TileDataState.PLACEHOLDER
                    )
                    MapboxRasterSourceTileData(id, it)
                }
            }
        }

    private fun clear(style: Style) {
        tilesInSource.keys.forEach { key ->
            tilesInSource[key] = tilesInSource[key]!!.copy(dataState = TileDataState.NOT_IN_SOURCE)
        }
        if (sourceExists) {
            // Every tracked tile is sent its new bitmap, or null where none exists, regardless of
            // status or blending. The states stay NOT_IN_SOURCE, so later requests and renders
            // send these tiles again.
            setRasterData(style, sourceId, tilesInSource.keys.map { key ->
                MapboxRasterSourceTileData(key, currentTiles[key])
            })
        }
    }

    /**
     * Only tiles that are both in currentTiles and tracked are visited. Untracked tiles wait for
     * Mapbox to request them.
     */
    private fun Style.render() {
        if (sourceExists) {
            setRasterData(
                style = this,
                sourceId = sourceId,
                tiles = currentTiles.entries.mapNotNull { (id, bitmap) ->
                    @Suppress("ReplaceGetOrSet")
                    tilesInSource.get(id)?.buildTileUpdate(id, bitmap)
                }
            )
        }
    }

    private fun Bitmap.convertEmpty() = when {
        // A bitmap whose pixel dimensions equal SUN_EMPTY_TILE_SIZE is replaced by the shared
        // transparent image.
        this.pixelDimensions == SUN_EMPTY_TILE_SIZE -> transparentImage
        else -> this
    }

    /**
     * The image is built once, at the size of the tileset current at first use, and is not rebuilt
     * when the tileset changes. It throws if no tileset is set at that point.
     */
    private val transparentImage by lazy {
        checkNotNull(currentTileset) { "Using custom source with no tileset" }.run {
            createTransparentBitmap(tileSize.width.toInt(), tileSize.height.toInt())
        }
    }

    /**
     * Pairs what has been sent for a tile with the status of Mapbox's latest request for it.
     */
    private data class TileStatus(
        val dataState: TileDataState,
        val status: CustomRasterSourceTileStatus
    )

    private enum class TileDataState {
        /*
         * No image for the tile has been sent to the source, or the tile was cleared.
         */
        NOT_IN_SOURCE,

        /*
         * The source holds the transparent placeholder image for the tile.
         */
        PLACEHOLDER,

        /*
         * The source holds the tile's actual image.
         */
        IN_SOURCE
    }
}
