/*
 * Tracks whether one value taken from the map region is changing: changed emits moved regions
 * whose value differs from the one before, and isChanging turns true on such a change and false
 * when a move ends.
 */
package com.weather.pangea.map

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.becameFalse
import com.weather.pangea.core.becameTrue
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.startWith

internal class RegionPropertyChangeEvents(initialRegion: MapRegion,
                                          moved: EventSource<MapRegion>,
                                          moveEnded: EventSource<*>,
                                          propertyExtractor: (MapRegion) -> Any) {
    private val propertyChangingSource = createEventSource<Boolean>()
    internal var isChanging by propertyChangingSource.event(false)
        private set

    /**
     * Seeding with the initial region lets the first move be compared against it; drop(1) then
     * discards the seed itself.
     */
    internal val changed = moved
            .startWith(initialRegion)
            .uniqueUntilChangedBy(propertyExtractor)
            .drop(1)
            .refCount()

    private val started = propertyChangingSource.becameTrue()
    private val ended = propertyChangingSource.becameFalse()

    init {
        changed.subscribe { isChanging = true }
        moveEnded.subscribe { isChanging = false }
    }

    internal fun complete() = propertyChangingSource.complete()
}
