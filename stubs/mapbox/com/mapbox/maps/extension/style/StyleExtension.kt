// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.types.StyleTransition

fun interface StyleContribution {
    fun bindTo(style: Style)
}

open class StyleProperties {
    val properties = LinkedHashMap<String, Value>()

    protected fun set(name: String, value: Any?) {
        properties[name] = wrap(value)
    }

    private fun wrap(value: Any?): Value = when (value) {
        is Value -> value
        is StyleTransition -> Value(mapOf("duration" to Value(value.duration), "delay" to Value(value.delay)))
        is List<*> -> Value(value.map(::wrap))
        else -> Value(value)
    }

    fun toValue() = Value(properties.toMap())
}

/**
 * Unlike Mapbox's style extension, which holds sources, layers, terrain, atmosphere and projection
 * apart, this stub keeps all contributions in one list, in order added.
 */
class StyleExtension internal constructor(val styleUri: String, internal val contributions: List<StyleContribution>)

class StyleExtensionBuilder internal constructor() {
    internal val contributions = mutableListOf<StyleContribution>()

    operator fun StyleContribution.unaryPlus() {
        contributions += this
    }

    fun transition(block: StyleTransition.Builder.() -> Unit) = StyleTransition.Builder().apply(block).build()
}

fun style(styleUri: String, block: StyleExtensionBuilder.() -> Unit) =
    StyleExtension(styleUri, StyleExtensionBuilder().apply(block).contributions)
