package com.weather.pangea.visual

import android.graphics.Bitmap
import com.weather.pangea.map.ItemCollection

/**
 * An image for the map, with the pixel ranges of [bitmap] that may be stretched.
 */
class Image(
    val bitmap: Bitmap,
    val horizontalStretchablePixels: List<IntRange> = emptyList(),
    val verticalStretchablePixels: List<IntRange> = emptyList(),
)

/**
 * Adds [bitmap] as the image [id].
 */
fun ItemCollection<Image>.add(id: String, bitmap: Bitmap) = add(id, Image(bitmap))
