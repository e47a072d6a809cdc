package com.weather.mapsdk.container

import com.weather.mapsdk.enums.AnimatorInfoStateSourceType

/**
 * State of the local radar animator: shown time, frame, frame count, progress, rate and playing.
 */
data class AnimatorInfo(
    val time: String = "",
    val instant: Long = 0L,
    val frameNumber: Int = 0,
    val frameCount: Int = 0,
    val progress: Float = 0f,
    val rate: Long = 0L,
    val isPlaying: Boolean = false,
    val source: AnimatorInfoStateSourceType = AnimatorInfoStateSourceType.EMPTY
)
