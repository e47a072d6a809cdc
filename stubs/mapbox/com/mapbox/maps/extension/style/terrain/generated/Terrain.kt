// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.terrain.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContribution
import com.mapbox.maps.extension.style.StyleProperties

class Terrain(val sourceId: String) : StyleProperties(), StyleContribution {
    init {
        set("source", sourceId)
    }

    /**
     * Mapbox's exaggeration also takes an expression and defaults to 1.0; this stub does neither.
     */
    fun exaggeration(value: Double) = apply { set("exaggeration", value) }

    override fun bindTo(style: Style) = style.setTerrain(this)
}

fun terrain(sourceId: String, block: Terrain.() -> Unit = {}) = Terrain(sourceId).apply(block)

fun Style.setTerrain(terrain: Terrain) = setStyleTerrain(terrain.toValue())

fun Style.removeTerrain() = setStyleTerrain(Value(null))
