package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty

/**
 * Property delegates that check or react to new values.
 */
object PropertyDelegates {
    /** A property whose values, [initial] included, must pass [check], which throws otherwise. */
    fun <T> precondition(initial: T, check: (T) -> Unit): ReadWriteProperty<Any?, T> =
        CheckedProperty(initial, check) {}

    /** A property that calls [onChange] with each value that differs from the one before. */
    fun <T> onChanged(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        CheckedProperty(initial, {}, onChange)
}
