/*
 * Subclasses register their drawables with the viewport in init through addImages. style then
 * returns overlays built by marker, which refers to those images by the names they were registered
 * under. A marker whose name was never registered has nothing to show.
 */
package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.BitmapFactory
import com.weather.pangea.data.Feature
import com.weather.pangea.layer.feature.FeatureStyler
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions

/**
 * Base of the SDK's feature stylers, which draw features with the SDK's drawables.
 */
internal abstract class TWCMapSDKDefaultStyler : FeatureStyler {

    abstract override fun style(feature: Feature): List<Overlay>

    /** Registers each drawable with the viewport under its name. */
    protected fun addImages(context: Context, mapboxViewport: MapboxViewport, images: Map<String, Int>) {
        // decodeResource returns null for a resource it cannot decode into a bitmap, such as a
        // vector drawable. That name is then skipped.
        images.forEach { (name, id) ->
            BitmapFactory.decodeResource(context.resources, id)?.let { mapboxViewport.images.add(name, Image(it)) }
        }
    }

    /** A marker of the image named [image] at the centre of [feature], turned by [rotation]. */
    protected fun marker(feature: Feature, image: String, rotation: Double = 0.0) = ImageMarker(
        feature.bounds.getCenter(),
        OverlayOptions().withStyle(ImageStyle(ImageStyleOptions().withSource(image).withRotation(rotation)))
    )
}
