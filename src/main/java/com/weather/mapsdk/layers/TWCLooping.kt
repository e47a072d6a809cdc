package com.weather.mapsdk.layers

/**
 * How far back and ahead a loop reaches, in minutes, and the least step between its frames, in
 * seconds.
 */
data class TWCLooping(
    val observedMinutes: Int,
    val predictedMinutes: Int,
    val observedStepSizeSeconds: Int,
    val predictedStepSizeSeconds: Int
)
