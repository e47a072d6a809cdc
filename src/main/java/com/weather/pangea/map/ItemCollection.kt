/*
 * Keeps map items by id in insertion order and reports changes. Each add and remove runs the
 * subclass hook and then triggers an event with one pair. Clear removes items one by one.
 */
package com.weather.pangea.map

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource

/**
 * Items of a map (layers, sources, images) by id, with events for the ones added and removed.
 */
open class ItemCollection<T : Any> internal constructor() {
    /**
     * LinkedHashMap keeps insertion order; replacing an id moves it to the end because add removes
     * first.
     */
    private val itemMap = LinkedHashMap<String, T>()
    private val addedSource = createEventSource<List<Pair<String, T>>>()
    private val removedSource = createEventSource<List<Pair<String, T>>>()

    /**
     * The items by id, in the order they were added.
     */
    val items: Map<String, T> get() = itemMap

    val entries: Set<Map.Entry<String, T>> get() = itemMap.entries

    /**
     * Triggered with the (id, item) pairs added.
     */
    val added: EventSource<List<Pair<String, T>>> get() = addedSource

    /**
     * Triggered with the (id, item) pairs removed.
     */
    val removed: EventSource<List<Pair<String, T>>> get() = removedSource

    operator fun get(id: String): T? = itemMap[id]

    /**
     * Adds [item] as [id]; an item already there under that id is removed first.
     */
    fun add(id: String, item: T) {
        // The replaced item gets onRemoved and a removed event before the new item goes in.
        remove(id)
        itemMap[id] = item
        onAdded(item)
        addedSource.trigger(listOf(id to item))
    }

    /**
     * Removes the item [id].
     *
     * @return The removed item, or null if there was none.
     */
    fun remove(id: String): T? {
        // An absent id returns null with no hook call or event.
        val item = itemMap.remove(id) ?: return null
        onRemoved(item)
        removedSource.trigger(listOf(id to item))
        return item
    }

    protected open fun onAdded(item: T) {}

    protected open fun onRemoved(item: T) {}

    /**
     * The keys are copied first because remove changes the map; each item gets its own removed
     * event.
     */
    internal fun clear() = itemMap.keys.toList().forEach { remove(it) }

    /**
     * Ends the streams only; the items stay.
     */
    internal fun complete() {
        addedSource.complete()
        removedSource.complete()
    }
}
