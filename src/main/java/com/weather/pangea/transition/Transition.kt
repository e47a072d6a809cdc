/*
 * Is the playback contract of a time-driven value: start resets, stop pauses, resume continues,
 * and isPlaying reports whether it is running. Disposing ends it for good.
 */
package com.weather.pangea.transition

import com.weather.pangea.core.Disposable

/**
 * A value changing over time, which can be started, stopped and resumed.
 */
interface Transition : Disposable {
    val isPlaying: Boolean

    /**
     * Plays from the beginning.
     */
    fun start()

    /**
     * Pauses where it is.
     */
    fun stop()

    /**
     * Plays on from where [stop] left it.
     */
    fun resume()

    /**
     * When [enabled], starts over after the last key frame instead of ending there.
     */
    fun setLoopingEnabled(enabled: Boolean)
}
