package com.weather.pangea.visual

import android.graphics.Bitmap
import com.weather.pangea.core.Bounds
import com.weather.pangea.map.ItemCollection

/**
 * An image for the map, with the pixel ranges that may be stretched and the area its content (a
 * text) is fitted to, in pixels of [bitmap].
 */
class Image(
    val bitmap: Bitmap,
    val horizontalStretchablePixels: List<IntRange> = emptyList(),
    val verticalStretchablePixels: List<IntRange> = emptyList(),
    val derivedContent: Bounds? = null,
)

/**
 * Adds [bitmap] as the image [id].
 */
fun ItemCollection<Image>.add(id: String, bitmap: Bitmap) = add(id, Image(bitmap))
