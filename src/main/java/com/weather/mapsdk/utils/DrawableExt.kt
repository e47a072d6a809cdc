/*
 * Extension for callers that need a bitmap rather than a drawable. It leaves the drawable's bounds
 * set to the bitmap's size.
 */
package com.weather.mapsdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/**
 * Draws the drawable at its intrinsic size (at least 1 pixel each way) into a new bitmap.
 */
fun Drawable.toBitmap(): Bitmap {
    // A drawable without an intrinsic size, such as a ColorDrawable, reports -1 and so gets a 1×1
    // bitmap. createBitmap would throw on a size of 0 or less.
    val bitmap = Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // A drawable paints only within its bounds, so the bounds are set to the whole bitmap before
    // drawing.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}
