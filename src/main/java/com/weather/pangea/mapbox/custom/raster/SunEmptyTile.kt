package com.weather.pangea.mapbox.custom.raster

import com.weather.pangea.core.Size

/**
 * The pixel size of the image the SUN tile service answers for a tile without data.
 */
internal val SUN_EMPTY_TILE_SIZE = Size(1.0, 1.0)
