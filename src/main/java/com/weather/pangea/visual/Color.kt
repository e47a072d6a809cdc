/*
 * Builds, reads and parses colors packed as ARGB ints, with alpha in the top byte. colorOfRgba
 * clamps each channel before packing, and the alpha getter and copy unpack through it.
 * colorOfCssString turns CSS hex, rgb, hsl and named colors into the same form, returning null for
 * text it cannot read.
 */
package com.weather.pangea.visual

import android.graphics.Color
import kotlin.math.roundToInt

/*
 * Colors are ARGB ints, as on Android.
 */

const val BLACK: Int = 0xFF000000.toInt()
const val WHITE: Int = 0xFFFFFFFF.toInt()
const val TRANSPARENT: Int = 0x00000000
const val MAGENTA: Int = 0xFFFF00FF.toInt()

/**
 * The color text gets when none is given.
 */
const val DEFAULT_TEXT_COLOR: Int = BLACK

/**
 * @return The color of an ARGB int such as `0xFF245CDF`.
 */
fun colorOfInt(argb: Int): Int = argb

/**
 * @return The color of red, green and blue in 0..255 and alpha [a] in 0..1.
 */
fun colorOfRgba(r: Int, g: Int, b: Int, a: Double): Int =
    ((a.coerceIn(0.0, 1.0) * 255).roundToInt() shl 24) or
            (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

/**
 * The alpha of this color, in 0..1.
 */
val Int.a: Double get() = (this ushr 24) / 255.0

/**
 * @return This color with alpha [a] (0..1).
 */
fun Int.copy(a: Double = this.a): Int = colorOfRgba((this shr 16) and 0xFF, (this shr 8) and 0xFF, this and 0xFF, a)

/**
 * Captures the function name and the text between its parentheses.
 */
private val CSS_FUNCTION = Regex("""(rgba?|hsla?)\(([^)]*)\)""")

/**
 * Parses a CSS color: `#rgb`, `#rgba`, `#rrggbb`, `#rrggbbaa`, `rgb()`, `rgba()`, `hsl()`, `hsla()` or a
 * color name.
 *
 * @return The color, or null when [css] is not a color.
 */
fun colorOfCssString(css: String): Int? {
    val text = css.trim().lowercase()
    if (text.startsWith("#")) {
        val hex = when (text.length) {
            // Short forms double each digit, so #f0a becomes ff00aa.
            4, 5 -> text.drop(1).map { "$it$it" }.joinToString("")
            7, 9 -> text.drop(1)
            else -> return null
        }
        val value = hex.toLongOrNull(16) ?: return null
        // Six digits get full alpha. Eight digits are read as rrggbbaa and the last byte moves to
        // the top, so #ff000080 becomes 0x80FF0000.
        return if (hex.length == 6) (value or 0xFF000000).toInt() else ((value ushr 8) or ((value and 0xFF) shl 24)).toInt()
    }
    val match = CSS_FUNCTION.matchEntire(text)
        ?: return if (text == "transparent") TRANSPARENT else runCatching { Color.parseColor(text) }.getOrNull()
    // Commas, spaces and slashes all separate arguments, so both comma and space syntax are read.
    val args = match.groupValues[2].split(',', ' ', '/').filter { it.isNotBlank() }
    val numbers = args.map { it.removeSuffix("%").toDoubleOrNull() ?: return null }
    if (numbers.size !in 3..4) return null
    // A percent alpha is divided by 100, and a missing alpha means opaque.
    val alpha = numbers.getOrNull(3)?.let { if (args[3].endsWith("%")) it / 100 else it } ?: 1.0
    if (match.groupValues[1].startsWith("rgb")) {
        // Percent channels scale by 2.55, so 50% becomes 127.5 and rounds to 128.
        val (r, g, b) = numbers.take(3).mapIndexed { i, n -> if (args[i].endsWith("%")) n * 2.55 else n }
        return colorOfRgba(r.roundToInt(), g.roundToInt(), b.roundToInt(), alpha)
    }
    // Hue is in degrees, with saturation and lightness in percent. Example: for hsl(0, 100%, 50%),
    // k is 0.5 and channel(0) gives 255 while the others give 0, which is red.
    val (h, s, l) = numbers
    val sat = s / 100
    val light = l / 100
    val k = sat * minOf(light, 1 - light)
    fun channel(n: Int): Int {
        val hue = (n + h / 30).mod(12.0)
        return ((light - k * maxOf(-1.0, minOf(hue - 3, 9 - hue, 1.0))) * 255).roundToInt()
    }
    return colorOfRgba(channel(0), channel(8), channel(4), alpha)
}
