/*
 * Gives resource-release holders built on Disposable: a placeholder that is already disposed, a
 * growable set and a fixed group that dispose their members together, and single-slot references
 * that dispose whatever they replace. CompositeDisposable and DisposableReference change their
 * state under the object's monitor but call dispose outside it. A value handed to them after
 * disposal is disposed right away, so late additions are not left holding resources.
 * ActivatableReference also forwards activate and deactivate to its held value and applies its
 * current state to each new value.
 */
package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Something that holds resources until [dispose] is called.
 */
interface Disposable {
    /** Whether [dispose] has been called. */
    val isDisposed: Boolean

    /** Releases the resources held. */
    fun dispose()
}

/** Default callback of [SimpleDisposable]: nothing to release. */
internal val NO_OP: () -> Unit = {}

/** Marks a [SimpleDisposable] as disposed. */
internal val ALREADY_DISPOSED_CALLBACK: () -> Unit = {}

/**
 * A [Disposable] with nothing to release.
 */
object EmptyDisposable : Disposable {
    /**
     * Reports disposed from the start, which lets it stand in as the empty initial value of
     * DisposableReference.
     */
    override val isDisposed: Boolean get() = true
    override fun dispose() {}
}

/**
 * Disposes every [Disposable] added to it together; one added after disposal is disposed at once.
 */
class CompositeDisposable : Disposable {
    /**
     * Guarded by this object's monitor; the same Disposable may appear twice and is then disposed
     * twice.
     */
    private val disposables = mutableListOf<Disposable>()

    override var isDisposed: Boolean = false
        private set

    operator fun plusAssign(disposable: Disposable) {
        // A MutableList add always returns true here, so added is simply whether this was still
        // live when the lock was taken.
        val added = synchronized(this) { !isDisposed && disposables.add(disposable) }
        if (!added) disposable.dispose()
    }

    /**
     * Flag and list change together under the lock, and the children are disposed after it is
     * released; a second call finds an empty list and does nothing.
     */
    override fun dispose() {
        val all = synchronized(this) {
            isDisposed = true
            disposables.toList().also { disposables.clear() }
        }
        all.forEach { it.dispose() }
    }
}

/**
 * Disposes a fixed group of [disposables] together.
 */
class DisposableGroup(private val disposables: List<Disposable>) : Disposable {
    override var isDisposed: Boolean = false
        private set

    override fun dispose() {
        // Makes repeated calls harmless, so each member is disposed once per group however often
        // dispose is called.
        if (isDisposed) return
        isDisposed = true
        disposables.forEach { it.dispose() }
    }
}

/**
 * Holds one [Disposable] at a time: replacing it disposes the previous one, and after [dispose] any new
 * one is disposed at once. Also usable as a property delegate.
 */
class DisposableReference : Disposable, ReadWriteProperty<Any?, Disposable> {
    override var isDisposed: Boolean = false
        private set

    var reference: Disposable = EmptyDisposable
        set(value) {
            // Swaps under the lock and yields the previous value, so only one of two racing
            // setters receives any given old value.
            val old = synchronized(this) { field.also { field = value } }
            // Assigning the current instance again leaves it alive.
            if (old !== value) old.dispose()
            // After disposal the new value is still stored but released at once.
            if (isDisposed) value.dispose()
        }

    override fun dispose() {
        isDisposed = true
        reference.dispose()
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Disposable = reference

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Disposable) {
        reference = value
    }
}

/**
 * An object with a unique identifier.
 */
interface Identifiable {
    val id: String
}

/**
 * A [Disposable] that can be switched on and off.
 */
interface Activatable : Disposable {
    fun activate()
    fun deactivate()
}

/**
 * Holds one [Activatable] at a time and keeps it in this reference's active state. A replaced
 * reference is disposed.
 */
class ActivatableReference<T : Activatable?>(private var isActive: Boolean = true) : Activatable {
    private var reference: T? = null

    override var isDisposed: Boolean = false
        private set

    /**
     * Example: a reference built with isActive = false deactivates each value it receives; once
     * disposed, it disposes each one instead, whatever the active flag says.
     */
    fun setReference(value: T) {
        val old = reference
        reference = value
        if (old !== value) old?.dispose()
        when {
            isDisposed -> value?.dispose()
            isActive -> value?.activate()
            else -> value?.deactivate()
        }
    }

    override fun activate() {
        isActive = true
        reference?.activate()
    }

    override fun deactivate() {
        isActive = false
        reference?.deactivate()
    }

    override fun dispose() {
        isDisposed = true
        isActive = false
        reference?.dispose()
        // Cleared so later activate or deactivate calls reach nothing.
        reference = null
    }
}
