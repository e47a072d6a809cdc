// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin.attribution

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

class AttributionPlugin : OrnamentSettings(Gravity.BOTTOM or Gravity.START, marginLeft = 92f) {
    fun updateSettings(block: AttributionPlugin.() -> Unit) = block()
}

val MapView.attribution: AttributionPlugin get() = plugin("MAPBOX_ATTRIBUTION_PLUGIN_ID", ::AttributionPlugin)
