package com.weather.pangea.visual

import com.weather.pangea.core.Padding
import com.weather.pangea.core.PropertyDelegates

/**
 * Initializes properties of the text style for building [TextMapLayer].
 *
 * @property size size of text in pixels.
 * @property color color of this text.
 * @property stroke stroke of this text.
 * @property background background of this text.
 * @property font font of this text.
 * @property rotation clockwise rotation about the anchor in degrees.
 * @property opacity opacity of this text.
 */
class TextStyleOptions {

    var background: ImageStyle? = null
        private set
    var rotation = 0.0
        private set
    var stroke: StrokeStyle? = null
        private set
    /**
     * Size and letterSpacing use requireNonNegative, while maximumWidth and lineHeight use
     * requirePositive.
     */
    var size by PropertyDelegates.precondition(14.0) { requireNonNegative(it, "size") }
    var color = DEFAULT_TEXT_COLOR
    /**
     * Opacity is read-only from outside, unlike size, color and font, which callers may assign
     * directly.
     */
    var opacity by PropertyDelegates.precondition(1.0) { requireValidOpacity(it) }
        private set
    var offset = DEFAULT_OFFSET
        private set
    var anchor = Anchor.CENTER
        private set
    var alignment = Alignment.CENTER
        private set
    var font = DEFAULT_FONT
    var maximumWidth by PropertyDelegates.precondition(10.0) { requirePositive(it, "maximumWidth") }
        private set
    var lineHeight by PropertyDelegates.precondition(1.2) { requirePositive(it, "lineHeight") }
        private set
    var letterSpacing by PropertyDelegates.precondition(0.0) { requireNonNegative(it, "letterSpacing") }
        private set
    var fit = Direction.NONE
        private set
    var padding = Padding.NONE
        private set
}
