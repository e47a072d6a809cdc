// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.types

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContribution

data class StyleTransition(val duration: Long? = null, val delay: Long? = null, val enablePlacementTransitions: Boolean? = null) :
    StyleContribution {
    override fun bindTo(style: Style) {
        style.styleTransition = this
    }

    class Builder {
        private var transition = StyleTransition()
        fun duration(millis: Long) = apply { transition = transition.copy(duration = millis) }
        fun delay(millis: Long) = apply { transition = transition.copy(delay = millis) }
        fun enablePlacementTransitions(enabled: Boolean) = apply { transition = transition.copy(enablePlacementTransitions = enabled) }
        fun build() = transition
    }
}

fun transitionOptions(block: StyleTransition.Builder.() -> Unit) = StyleTransition.Builder().apply(block).build()
