package com.weather.mapsdk.container

/**
 * Frame times, in epoch millis, of the future and past parts of the local radar timeline.
 */
data class AnimatorData(val future: List<Long>, val past: List<Long>)
