// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.projection.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleContribution
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName

data class Projection(val name: ProjectionName) : StyleContribution {
    override fun bindTo(style: Style) = style.setProjection(this)
}

fun projection(name: ProjectionName) = Projection(name)

fun Style.setProjection(projection: Projection) = setStyleProjection(Value(mapOf("name" to Value(projection.name.value))))
