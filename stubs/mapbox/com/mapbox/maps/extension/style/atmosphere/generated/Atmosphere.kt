// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.atmosphere.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContribution
import com.mapbox.maps.extension.style.StyleProperties
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.types.StyleTransition

typealias AtmosphereDslReceiver = Atmosphere

class Atmosphere : StyleProperties(), StyleContribution {
    /**
     * This stub takes only expressions here; Mapbox's Atmosphere also takes a color string or a
     * color int for color, highColor and spaceColor, and a plain Double for horizonBlend and
     * starIntensity.
     */
    fun color(color: Expression) = apply { set("color", color) }
    fun colorTransition(options: StyleTransition) = apply { set("color-transition", options) }
    fun highColor(color: Expression) = apply { set("high-color", color) }
    fun highColorTransition(options: StyleTransition) = apply { set("high-color-transition", options) }
    fun horizonBlend(blend: Expression) = apply { set("horizon-blend", blend) }
    fun horizonBlendTransition(options: StyleTransition) = apply { set("horizon-blend-transition", options) }
    fun range(range: List<Double>) = apply { set("range", range) }
    fun rangeTransition(options: StyleTransition) = apply { set("range-transition", options) }
    fun spaceColor(color: Expression) = apply { set("space-color", color) }
    fun spaceColorTransition(options: StyleTransition) = apply { set("space-color-transition", options) }
    fun starIntensity(intensity: Expression) = apply { set("star-intensity", intensity) }
    fun starIntensityTransition(options: StyleTransition) = apply { set("star-intensity-transition", options) }

    override fun bindTo(style: Style) = style.setAtmosphere(this)
}

fun atmosphere(block: AtmosphereDslReceiver.() -> Unit) = Atmosphere().apply(block)

fun Style.setAtmosphere(atmosphere: Atmosphere) = setStyleAtmosphere(atmosphere.toValue())

fun Style.removeAtmosphere() = setStyleAtmosphere(Value(null))
