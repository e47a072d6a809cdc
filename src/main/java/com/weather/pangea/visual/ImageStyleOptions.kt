package com.weather.pangea.visual

import com.weather.pangea.core.PropertyDelegates

/**
 * Initializes properties of the image style.
 *
 * @property source key of the image.
 * @property anchor anchor of the icon.
 * @property opacity opacity of this icon.
 * @property scale zoom coefficient
 * @property rotation clockwise rotation about the anchor in degrees.
 */
class ImageStyleOptions {
    var rotation = 0.0
        private set
    /**
     * Stays "__empty" until withSource replaces it.
     */
    var source = "__empty"
        private set
    var anchor = Anchor.CENTER
        private set
    var offset = DEFAULT_OFFSET
        private set
    /**
     * Opacity and scale are checked on every assignment, including through withOpacity and
     * withScale.
     */
    var opacity by PropertyDelegates.precondition(1.0) { requireValidOpacity(it) }
    var scale by PropertyDelegates.precondition(1.0) { requireScale(it) }

    fun withSource(source: String) = apply { this.source = source }

    fun withAnchor(anchor: Anchor) = apply { this.anchor = anchor }

    fun withOpacity(opacity: Double) = apply { this.opacity = opacity }

    /**
     * Rotation is not range-checked, so any number of degrees is stored as given.
     */
    fun withRotation(rotation: Double) = apply { this.rotation = rotation }

    fun withScale(scale: Double) = apply { this.scale = scale }
}
