// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class ProjectionName(val value: String) { MERCATOR("mercator"), GLOBE("globe") }
