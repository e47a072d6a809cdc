/*
 * Holds entries in an access-ordered LinkedHashMap, so iteration starts at the least recently used
 * entry and eviction drops from the front. Every change is made inside synchronized(this). The
 * entries that leave are then reported through removed, outside the lock.
 */
package com.weather.pangea.core

/**
 * A least recently used cache holding up to [limit] entries (-1 for no limit). Entries it removes are
 * reported through [removed].
 */
class Cache<K, V>(limit: Int) {
    /**
     * With accessOrder set to true, both get and put move an entry to the end of the order.
     */
    private val entries = LinkedHashMap<K, V>(16, 0.75f, true)
    private val removedSource = createEventSource<Map<K, V>>()

    /** Triggered with the entries that were evicted or removed. */
    val removed: EventSource<Map<K, V>> get() = removedSource

    var limit: Int = limit
        set(value) {
            field = value
            // Lowering the limit evicts entries at once. Raising it removes nothing.
            report(synchronized(this) { evict() })
        }

    /** The keys now cached. */
    val keys: Set<K> get() = synchronized(this) { entries.keys.toSet() }

    operator fun get(key: K): V? = synchronized(this) { entries[key] }

    /** Adds [value] under [key], evicting the least recently used entries past the limit. */
    fun add(key: K, value: V) {
        report(synchronized(this) {
            // Replacing an existing key refreshes its recency, and the old value is not reported
            // through removed.
            entries[key] = value
            evict()
        })
    }

    /** Removes the entries of [keys]. */
    fun remove(keys: Iterable<K>) {
        report(synchronized(this) {
            // Keys that are not present are skipped. If none were present, no event is triggered.
            keys.mapNotNull { key -> entries.remove(key)?.let { key to it } }.toMap()
        })
    }

    /** Removes every entry and ends [removed]. */
    fun dispose() {
        report(synchronized(this) { entries.toMap().also { entries.clear() } })
        // The stream completes only after the final report, so subscribers receive the last
        // entries before it ends.
        removedSource.complete()
    }

    private fun evict(): Map<K, V> {
        val evicted = LinkedHashMap<K, V>()
        val iterator = entries.entries.iterator()
        // For example, with limit 2 and entries a, b, c, where a is least recent, a is evicted and
        // reported. A negative limit never evicts, and a limit of 0 empties the cache.
        while (limit >= 0 && entries.size > limit && iterator.hasNext()) {
            val entry = iterator.next()
            evicted[entry.key] = entry.value
            iterator.remove()
        }
        return evicted
    }

    private fun report(entries: Map<K, V>) {
        // Every call comes after its synchronized block has ended, so listeners are triggered
        // without the cache's lock held.
        if (entries.isNotEmpty()) removedSource.trigger(entries)
    }
}
