/*
 * Tags each AnimatorInfo with the event that produced it. EMPTY is the default value.
 */
package com.weather.mapsdk.enums

/**
 * What last changed the local radar animator state.
 */
enum class AnimatorInfoStateSourceType {
    EMPTY,
    ATTACH,
    TIME_CHANGED,
    FRAME_CHANGED,
    LENGTH_CHANGED,
    STARTED,
    STOPPED
}
