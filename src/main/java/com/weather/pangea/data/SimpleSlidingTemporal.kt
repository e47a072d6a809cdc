/*
 * Holds a full list of time sequences and a filtered view of it, which is exposed as sequences,
 * along with a current sequence that must be one of the filtered entries or null. updateSequences
 * replaces the full list and updateFilter replaces the filter. Both refilter through
 * filterDataTimes using the earliest and latest validity bounds, and when the filtered list
 * changes they pick a new current sequence by its index. slideSequence, backed by an event source,
 * decides which list updateSequences looks up that index in; complete ends the event source.
 */
package com.weather.pangea.data

import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event

/**
 * A [Temporal] whose sequences can be updated and filtered, optionally keeping the current sequence at the same index.
 */
class SimpleSlidingTemporal(
        initialSlideSequence: Boolean,
        validity: Validity,
        val earliestValidity: Validity?,
        val latestValidity: Validity?
) : Temporal {

    override var validity = validity

    override var sequences = emptyList<TimeSequence>()
        private set

    private val _slideSequenceSource = createEventSource<Boolean>()

    var slideSequence by event(_slideSequenceSource, initialSlideSequence)
        private set

    private var _currentSequence: TimeSequence? = null

    override var currentSequence: TimeSequence?
        get() = _currentSequence
        set(value) {
            // Setting a sequence that is not in the filtered list throws IllegalArgumentException.
            require(value in sequences || value == null) {
                "$value is not in sequences, $sequences"
            }
            if (_currentSequence != value) {
                _currentSequence = value
            }
        }

    /**
     * This is the unfiltered input, kept so that a new filter can be applied again without new
     * data.
     */
    private var fullSequences = listOf<TimeSequence>()

    var filter: (List<DataTime>) -> List<DataTime> = defaultFilter

    /**
     * The new filter is stored even when the result does not change. If the result does change and
     * a sequence is current, the entry at the old index in the new list becomes current. When that
     * index is past the end, the first entry is used, or null if the list is empty.
     */
    fun updateFilter(newFilter: (List<DataTime>) -> List<DataTime>): Boolean {
        filter = newFilter
        val oldSequences = sequences
        val newSequences = filterDataTimes(data = fullSequences, filter = newFilter, validEarliest = earliestValidity, validLatest = latestValidity)
        val updated = oldSequences != newSequences
        if (updated) {
            sequences = newSequences
            val seq = currentSequence
            if (seq != null) {
                val index = oldSequences.indexOf(seq)
                // This goes through the setter, whose check passes because the value comes from
                // the new sequences.
                currentSequence = sequences.getOrNull(index) ?: sequences.firstOrNull()
            }
        }
        return updated
    }

    fun updateSequences(newSequences: List<TimeSequence>): Boolean {
        // Comparing the unfiltered lists means an identical update returns false without filtering
        // again.
        if (newSequences == fullSequences) {
            return false
        }
        fullSequences = newSequences

        val newFilteredSequences = filterDataTimes(data = newSequences, filter = filter, validEarliest = earliestValidity, validLatest = latestValidity)

        return if (newFilteredSequences != sequences) {
            val current = _currentSequence
            // If the filtered list was empty before, the first new entry becomes current even when
            // current was null. Otherwise, a null current stays null.
            _currentSequence = when {
                sequences.isEmpty() -> newFilteredSequences.firstOrNull()
                current == null -> null
                else -> {
                    // When sliding, the index is kept from the old sequences
                    val lookupSequences = if (slideSequence) sequences else newFilteredSequences
                    val index = lookupSequences.indexOf(current)
                    if (index in newFilteredSequences.indices) {
                        newFilteredSequences[index]
                    } else {
                        newFilteredSequences.firstOrNull()
                    }
                }
            }
            sequences = newFilteredSequences
            true
        } else {
            false
        }
    }

    fun complete() {
        _slideSequenceSource.complete()
    }
}
