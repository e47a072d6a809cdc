/*
 * The local radar layer's animationMode holds one of these values, and PAST_FUTURE is its default.
 */
package com.weather.mapsdk.enums

/**
 * Frames the local radar timeline plays: past only, future only, or past and future together.
 */
enum class TWCMapSDKAnimationMode {
    PAST,
    FUTURE,
    PAST_FUTURE
}
