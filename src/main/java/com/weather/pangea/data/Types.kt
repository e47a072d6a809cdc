/*
 * Extensions for bitmap sizes in density-independent units and raw pixels, plus helpers that
 * create empty bitmaps and decode them from buffers.
 */
package com.weather.pangea.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.weather.pangea.cache.Buffer
import com.weather.pangea.core.Size

// Size in density-independent units; bitmaps without a density are treated as unscaled
val Bitmap.dimensions get() = (if (density == 0) 1.0 else density.toDouble() / 160).let { scale -> Size(width / scale, height / scale) }
/**
 * Raw pixel counts, with no density scaling, unlike dimensions.
 */
val Bitmap.pixelDimensions get() = Size(width.toDouble(), height.toDouble())
/**
 * ARGB_8888 keeps an alpha channel, so the new pixels start fully transparent.
 */
fun createTransparentBitmap(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

/**
 * The stream is closed even if decoding throws, and a null result means the bytes could not be
 * decoded.
 */
fun bitmapFrom(buffer: Buffer): Bitmap? = BufferInputStream(buffer).use(BitmapFactory::decodeStream)
