// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.expressions.generated

import com.mapbox.bindgen.Value

class Expression private constructor(contents: Any?) : Value(contents) {
    companion object {
        @JvmStatic fun literal(value: String) = Expression(value)
        @JvmStatic fun literal(value: Double) = Expression(value)
        @JvmStatic fun literal(value: Boolean) = Expression(value)
        @JvmStatic fun build(operator: String, vararg arguments: Value) = Expression(listOf(Value(operator), *arguments))
    }
}
