// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.bindgen

open class Value(val contents: Any?) {
    override fun equals(other: Any?) = other is Value && other.contents == contents
    override fun hashCode() = contents.hashCode()
    override fun toString() = contents.toString()

    companion object {
        @JvmStatic fun valueOf(value: String) = Value(value)
        @JvmStatic fun valueOf(value: Boolean) = Value(value)
        @JvmStatic fun valueOf(value: Double) = Value(value)
    }
}

class Expected<E, V>(val error: E?, val value: V?)
