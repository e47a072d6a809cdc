/*
 * Implements a small push-based event system. SimpleEventSource is a hot source that its owner
 * triggers, and every operator wraps a subscribe call in a DerivedEventSource that runs once for
 * each subscriber. Each subscriber gets a Subscription that forwards events until it is disposed
 * or ended; ending disposes it first and then calls onComplete, and disposing releases the
 * upstream Disposable attached to it. Operators chain by subscribing upstream with the downstream
 * Subscription's end and next, so completion and disposal travel along the chain.
 * RefCountEventSource shares one upstream subscription through a relay, and CheckedProperty turns
 * property writes into events.
 */
package com.weather.pangea.core

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A source of events of type [T], delivered to its subscribers in the order they are triggered.
 */
interface EventSource<out T> {
    /**
     * Calls [handler] with each event and [onComplete] once the source ends.
     *
     * @return A [Disposable] that ends the subscription.
     */
    fun subscribe(onComplete: () -> Unit = {}, handler: (T) -> Unit): Disposable

    /** Subscribes [handler] for the life of this source. */
    operator fun plusAssign(handler: (T) -> Unit) {
        // The returned Disposable is dropped, so the handler stays subscribed until the source
        // itself ends.
        subscribe(handler = handler)
    }

    /** Events transformed by [transform]. */
    fun <R> map(transform: (T) -> R): EventSource<R> =
        DerivedEventSource { s -> subscribe(s::end) { s.next(transform(it)) } }

    /** Only the events that match [predicate]. */
    fun filter(predicate: (T) -> Boolean): EventSource<T> =
        DerivedEventSource { s -> subscribe(s::end) { if (predicate(it)) s.next(it) } }

    /** Skips the first [count] events of each subscription. */
    fun drop(count: Int): EventSource<T> = DerivedEventSource { s ->
        var left = count
        // left lives inside the lambda, so each subscriber skips its own first events: drop(2)
        // over 1, 2, 3 delivers only 3, and a count of zero or less skips nothing.
        subscribe(s::end) { if (left > 0) left-- else s.next(it) }
    }

    /** Only the first event, after which the subscription ends. */
    fun first(): EventSource<T> = DerivedEventSource { s ->
        subscribe(s::end) {
            // Ending right after the first value disposes the subscription and, through it, the
            // upstream link, so later events are never seen.
            s.next(it)
            s.end()
        }
    }

    /** Skips events equal to the one before. */
    fun uniqueUntilChanged(): EventSource<T> = uniqueUntilChangedBy { it }

    /** Skips events whose [selector] value equals the one of the event before. */
    fun uniqueUntilChangedBy(selector: (T) -> Any?): EventSource<T> = DerivedEventSource { s ->
        var last: Any? = NOTHING
        // last starts at the private sentinel, so the first event always passes even when its key
        // is null; keys 1, 1, 2, 1 deliver the first, third and fourth events.
        subscribe(s::end) {
            val key = selector(it)
            if (key != last) {
                last = key
                s.next(it)
            }
        }
    }

    /** Events of every source that [transform] returns, merged. */
    fun <R> flatMap(transform: (T) -> EventSource<R>): EventSource<R> = DerivedEventSource { s ->
        val disposables = CompositeDisposable()
        // Counts the outer source plus each inner source still running. If the outer source emits
        // twice and then ends, the count goes 1, 2, 3, 2, and it reaches 0 only after both inner
        // sources end.
        val open = AtomicInteger(1)
        val done = { if (open.decrementAndGet() == 0) s.end() }
        // Inner subscriptions join the same composite, so disposing the result stops the outer
        // source and every inner one; an inner source subscribed after that is disposed at once.
        disposables += subscribe(done) {
            open.incrementAndGet()
            disposables += transform(it).subscribe(done, s::next)
        }
        disposables
    }

    /** Shares one subscription to this source among all subscribers while there is at least one. */
    fun refCount(): EventSource<T> = RefCountEventSource(this)
}

/**
 * An [EventSource] whose events are triggered by its owner.
 */
interface TriggerableEventSource<T> : EventSource<T> {
    /** Delivers [value] to every subscriber. */
    fun trigger(value: T)

    /** Ends the source and all its subscriptions. */
    fun complete()
}

/** @return A new [TriggerableEventSource]. */
fun <T> createEventSource(): TriggerableEventSource<T> = SimpleEventSource()

/** @return A source that delivers [values] to each subscriber, then ends. */
fun <T> eventSourceOf(vararg values: T): EventSource<T> = DerivedEventSource { s ->
    values.forEach(s::next)
    // The values are delivered synchronously inside subscribe, before the caller has the returned
    // Disposable.
    s.end()
    EmptyDisposable
}

/** The events of all [sources]; ends when they have all ended. */
fun <T> merge(vararg sources: EventSource<T>): EventSource<T> = mergeAll(sources.asList())

/** The events of this source and [others]. */
fun <T> EventSource<T>.merge(vararg others: EventSource<T>): EventSource<T> = mergeAll(listOf(this) + others)

/** The events of this source and [other]. */
fun <T> EventSource<T>.mergeWith(other: EventSource<T>): EventSource<T> = mergeAll(listOf(this, other))

/** Delivers [value] to each subscriber before the events of this source. */
fun <T> EventSource<T>.startWith(value: T): EventSource<T> = DerivedEventSource { s ->
    s.next(value)
    // The start value reaches the subscriber before the upstream subscription exists.
    subscribe(s::end, s::next)
}

/** Triggered when the value becomes true. */
fun EventSource<Boolean>.becameTrue(): EventSource<Unit> = filter { it }.map { }

/** Triggered when the value becomes false. */
fun EventSource<Boolean>.becameFalse(): EventSource<Unit> = filter { !it }.map { }

/** Subscribes [handler] to the values, possibly null, carried by the events. */
fun <T> EventSource<Maybe<T>>.nullableSubscribe(handler: (T?) -> Unit): Disposable =
    subscribe { handler(it.value) }

/**
 * A property delegate that triggers [source] with each new value, after [check] (also run on [initial]).
 */
fun <T> event(source: TriggerableEventSource<T>, initial: T, check: (T) -> Unit = {}): ReadWriteProperty<Any?, T> =
    CheckedProperty(initial, check, source::trigger)

/** A property delegate that triggers this source with each new value, after [check]. */
@JvmName("sourceEvent")
fun <T> TriggerableEventSource<T>.event(initial: T, check: (T) -> Unit = {}): ReadWriteProperty<Any?, T> =
    CheckedProperty(initial, check, this::trigger)

/** A nullable property delegate that triggers [source] with each new value, after [check]. */
fun <T> optionalEvent(source: TriggerableEventSource<T?>, initial: T?, check: (T?) -> Unit = {}): ReadWriteProperty<Any?, T?> =
    CheckedProperty(initial, check, source::trigger)

/** A nullable property delegate that triggers [source] with each new value wrapped in a [Maybe]. */
fun <T> optionalEvent(source: TriggerableEventSource<Maybe<T>>, initial: T?): ReadWriteProperty<Any?, T?> =
    CheckedProperty(initial, {}) { source.trigger(Maybe(it)) }

/**
 * A private sentinel that equals no event key, null included.
 */
private val NOTHING = Any()

/**
 * Holds a value that must pass [check]; [onChange] runs when an assignment changes it.
 */
internal class CheckedProperty<T>(
    initial: T,
    private val check: (T) -> Unit,
    private val onChange: (T) -> Unit
) : ReadWriteProperty<Any?, T> {
    // Volatile so a read on another thread sees the latest write without a lock.
    @Volatile
    private var value: T = initial.also(check)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The check runs before the comparison, so an invalid value throws even when it equals the
        // current one; an equal valid value changes nothing and fires nothing.
        check(value)
        if (value != this.value) {
            this.value = value
            onChange(value)
        }
    }
}

/**
 * One subscriber's link to a source: passes events on until it is disposed or ended.
 */
internal class Subscription<T>(
    private val handler: (T) -> Unit,
    private val onComplete: () -> Unit
) : Disposable {
    /**
     * Volatile so next and end can test it without taking the lock.
     */
    @Volatile
    override var isDisposed: Boolean = false
        private set
    private var upstream: Disposable? = null

    /**
     * If onSubscribe already ended this subscription, as eventSourceOf and first can do
     * synchronously, the upstream is disposed at once instead of being stored.
     */
    fun attach(disposable: Disposable) {
        synchronized(this) {
            if (!isDisposed) {
                upstream = disposable
                return
            }
        }
        disposable.dispose()
    }

    fun next(value: T) {
        if (!isDisposed) handler(value)
    }

    fun end() {
        // Disposing before onComplete means events or ends that onComplete sets off are ignored
        // here.
        if (!isDisposed) {
            dispose()
            onComplete()
        }
    }

    override fun dispose() {
        // The return leaves the whole method when already disposed; the upstream link is released
        // after the lock is dropped.
        val disposable = synchronized(this) {
            if (isDisposed) return
            isDisposed = true
            upstream.also { upstream = null }
        }
        disposable?.dispose()
    }
}

private class SimpleEventSource<T> : TriggerableEventSource<T> {
    /**
     * Copy-on-write, so trigger walks a snapshot without locking, and handlers may subscribe or
     * dispose while an event is being delivered.
     */
    private val subscriptions = CopyOnWriteArrayList<Subscription<T>>()
    private var completed = false

    override fun subscribe(onComplete: () -> Unit, handler: (T) -> Unit): Disposable {
        val subscription = Subscription(handler, onComplete)
        synchronized(this) {
            if (!completed) {
                subscriptions += subscription
                // Disposing the subscription removes it from the list.
                subscription.attach(SimpleDisposable { subscriptions.remove(subscription) })
                return subscription
            }
        }
        // A subscriber arriving after complete gets onComplete at once and an already disposed
        // subscription.
        subscription.end()
        return subscription
    }

    override fun trigger(value: T) {
        subscriptions.forEach { it.next(value) }
    }

    override fun complete() {
        val ended = synchronized(this) {
            completed = true
            subscriptions.toList().also { subscriptions.clear() }
        }
        // Ending each subscription disposes it, which tries to remove it from the list that was
        // already cleared.
        ended.forEach { it.end() }
    }
}

/**
 * A source that runs [onSubscribe] for each subscriber; the returned [Disposable] ends that run.
 */
internal class DerivedEventSource<T>(private val onSubscribe: (Subscription<T>) -> Disposable) : EventSource<T> {
    /**
     * Whatever onSubscribe returns is attached, so it is released when this subscriber disposes or
     * ends.
     */
    override fun subscribe(onComplete: () -> Unit, handler: (T) -> Unit): Disposable =
        Subscription(handler, onComplete).also { it.attach(onSubscribe(it)) }
}

private class RefCountEventSource<T>(private val upstream: EventSource<T>) : EventSource<T> {
    /**
     * The relay shared by the current subscribers; it is null while there are none.
     */
    private var relay: TriggerableEventSource<T>? = null
    private var connection: Disposable? = null
    private var count = 0

    override fun subscribe(onComplete: () -> Unit, handler: (T) -> Unit): Disposable {
        var connect = false
        val shared = synchronized(this) {
            count++
            relay ?: SimpleEventSource<T>().also {
                relay = it
                connect = true
            }
        }
        val subscription = Subscription(handler, onComplete)
        // Joining the relay before connecting upstream lets events that the upstream delivers
        // during connection reach the first subscriber.
        val inner = shared.subscribe(subscription::end, subscription::next)
        subscription.attach(SimpleDisposable {
            inner.dispose()
            release(shared)
        })
        if (connect) {
            // On upstream completion the state is cleared only if this relay is still current;
            // then every subscriber is ended through the relay.
            val link = upstream.subscribe({
                synchronized(this) { if (relay === shared) reset() }
                shared.complete()
            }, shared::trigger)
            // If the relay was reset while connecting, because the upstream ended at once or the
            // only subscriber left, the link is not kept and is disposed.
            val kept = synchronized(this) { (relay === shared).also { if (it) connection = link } }
            if (!kept) link.dispose()
        }
        return subscription
    }

    private fun release(shared: TriggerableEventSource<T>) {
        val link = synchronized(this) {
            // A stale relay's release is ignored, so it cannot lower the new relay's count; with
            // two subscribers the count goes 2, 1, 0, and only the last one disconnects.
            if (relay !== shared || --count > 0) return
            connection.also { reset() }
        }
        link?.dispose()
    }

    private fun reset() {
        relay = null
        connection = null
        count = 0
    }
}

/**
 * The result ends once every source has ended; with no sources nothing ever calls end.
 */
private fun <T> mergeAll(sources: List<EventSource<T>>): EventSource<T> = DerivedEventSource { s ->
    val open = AtomicInteger(sources.size)
    CompositeDisposable().also { disposables ->
        sources.forEach { disposables += it.subscribe({ if (open.decrementAndGet() == 0) s.end() }, s::next) }
    }
}
