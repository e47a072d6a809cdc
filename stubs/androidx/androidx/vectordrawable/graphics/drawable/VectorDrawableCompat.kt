// Stand-in for androidx.vectordrawable's VectorDrawableCompat (Google's repository is not reachable here):
// hands on to the platform's drawable loading.
package androidx.vectordrawable.graphics.drawable

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable

/**
 * Tint set on this wrapper never reaches the wrapped drawable, unlike the library class, which
 * applies setTint and setTintList.
 */
class VectorDrawableCompat private constructor(private val drawable: Drawable) : Drawable() {
    override fun draw(canvas: Canvas) {
        drawable.bounds = bounds
        drawable.draw(canvas)
    }

    override fun setAlpha(alpha: Int) = drawable.setAlpha(alpha)

    override fun setColorFilter(colorFilter: ColorFilter?) = drawable.setColorFilter(colorFilter)

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = drawable.opacity

    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight

    companion object {
        @JvmStatic
        fun create(res: Resources, resId: Int, theme: Resources.Theme?): VectorDrawableCompat? =
            try {
                VectorDrawableCompat(res.getDrawable(resId, theme))
            } catch (e: Resources.NotFoundException) {
                null
            }
    }
}
