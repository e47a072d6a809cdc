/*
 * An image overlay at a GeoPoint, built from OverlayOptions. A null id gets a generated one. The
 * style in options must be an ImageStyle or null, because any other Style fails the cast.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.ImageStyle

/**
 * An image shown at a point. A null style in [options] falls back to [ImageStyle.DEFAULT].
 */
class ImageMarker(geometry: GeoPoint, options: OverlayOptions) : AbstractOverlay(
    geometry,
    options.style as ImageStyle? ?: ImageStyle.DEFAULT,
    options.sortIndex,
    options.id ?: nextId("image-marker")
) {
    /**
     * Shows the point and id only.
     */
    override fun toString() = "ImageMarker(geoPoint=$geometry, id='$id')"
}
