/*
 * Keeps the current time as an immutable instance that remembers when it was set. A slide
 * therefore adds the real time elapsed since then. The time can be set directly, slid at once,
 * slid in two phases through a pending instance, or rebased with slideBy. Every replacement of the
 * instance is published on changeEvent. The local listener records the slide amount and runs a
 * one-shot callback left by endSlide.
 */
package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.startWith
import kotlin.properties.Delegates
import kotlin.time.Instant

/**
 * An observable time that, when slid, moves forward at 1:1 speed (a 1 minute increase every minute).
 */
internal class SlidingTime(time: Instant, enabled: Boolean) {

    private val changeEventSource = createEventSource<SlideInstance>()

    private var changeCallback: (() -> Unit)? = null

    private var pendingSlide: SlideInstance? = null

    private var currentInstance by event(changeEventSource, SlideInstance(time))

    internal var lastSlideAmount = TimeSpan.ZERO
        private set

    init {
        changeEvent.subscribe {
            // A direct set through time records a zero slide amount.
            lastSlideAmount = currentInstance.slideAmount

            // Cleared before it is invoked, so the callback from endSlide runs at most once.
            val callback = changeCallback
            if (callback != null) {
                changeCallback = null
                callback()
            }
        }
    }

    internal var enabled: Boolean by Delegates.observable(enabled) { _, _, _ ->

    }

    /**
     * The current value is prepended and then dropped, so subscribers see only later changes, not
     * the time at subscription.
     */
    internal val changeEvent: EventSource<Instant> get() = changeEventSource
        .startWith(currentInstance)
        .map { it.time }
        .drop(1)

    /**
     * Gets or sets the time directly
     */
    internal var time: Instant
        get() = currentInstance.time
        set(value) {
            currentInstance = SlideInstance(value)
        }

    /**
     * ZERO when no two-phase slide is pending.
     */
    internal val pendingSlideAmount get() = pendingSlide?.slideAmount ?: TimeSpan.ZERO

    internal val timeSinceSlide get() = currentInstance.timeSinceSlide

    /**
     * Slide forward in time.
     */
    internal fun slide() {
        currentInstance = currentInstance.slide()
    }

    /**
     * Computes the slid time without storing it or firing an event.
     */
    internal fun peekSlide() = currentInstance.slide().time

    /**
     * The slid time is fixed when this is called. If the last update was at 9:58 and the time
     * reads 10:00, calling this at 10:00 pends 10:02, and endSlide applies 10:02 however late it
     * comes.
     */
    internal fun beginSlide(): Instant {
        return currentInstance.slide().also {
            pendingSlide = it
        }.time
    }

    /**
     * Without a pending slide, the callback is neither stored nor called.
     */
    internal fun endSlide(callback: () -> Unit) {
        val instance = pendingSlide
        if (instance != null) {
            changeCallback = callback
            currentInstance = instance
        }
        pendingSlide = null
    }

    /**
     * Drops any pending slide first. With baseTime null, lastSlide 9:55 and the clock at 10:00,
     * the time becomes 10:00 with a 5-minute slide amount.
     */
    internal fun slideBy(baseTime: Instant?, lastSlide: Instant) {
        abortSlide()
        currentInstance = SlideInstance.createWithSlide(baseTime, lastSlide)
    }

    internal fun abortSlide() {
        pendingSlide = null
    }

    internal fun complete() {
        changeEventSource.complete()
    }

    /**
     * Returns the last amount and resets it, so a second call returns ZERO until the next change.
     */
    internal fun consumeSlideAmount(): TimeSpan {
        val slideAmount = lastSlideAmount
        lastSlideAmount = TimeSpan.ZERO
        return slideAmount
    }

    private class SlideInstance(
        internal val time: Instant,
        private val updateTime: Instant,
        internal val slideAmount: TimeSpan
    ) {

        /**
         * Stamps the update time with currentTime and records no slide.
         */
        constructor(time: Instant) : this(time, currentTime, TimeSpan.ZERO)

        internal fun slide() = createWithSlide(time, updateTime)

        internal val timeSinceSlide get() = currentTime - updateTime

        companion object {
            /**
             * The result is the base time, baseTime or else lastSlide, plus the span from
             * lastSlide to now. Per the class comment, time 10:00 last updated 2 minutes ago
             * slides to 10:02.
             */
            internal fun createWithSlide(baseTime: Instant?, lastSlide: Instant): SlideInstance {
                // The clock is read once, so the new instance's update stamp and its slide amount
                // come from the same moment.
                val time = currentTime
                val slideTime = baseTime ?: lastSlide
                val slideAmountDifference = timeSpanFrom(time, lastSlide)
                return SlideInstance(slideTime + slideAmountDifference, time, slideAmountDifference)
            }
        }
    }
}
