// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin.scalebar

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.DistanceUnits
import com.mapbox.maps.plugin.OrnamentSettings

class ScaleBarPlugin : OrnamentSettings(Gravity.TOP or Gravity.START) {
    var distanceUnits = DistanceUnits.METRIC

    fun updateSettings(block: ScaleBarPlugin.() -> Unit) = block()
}

val MapView.scalebar: ScaleBarPlugin get() = plugin("MAPBOX_SCALEBAR_PLUGIN_ID", ::ScaleBarPlugin)
