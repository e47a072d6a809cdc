// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin.compass

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

class CompassPlugin : OrnamentSettings(Gravity.TOP or Gravity.END) {
    var fadeWhenFacingNorth = true

    fun updateSettings(block: CompassPlugin.() -> Unit) = block()
}

val MapView.compass: CompassPlugin get() = plugin("MAPBOX_COMPASS_PLUGIN_ID", ::CompassPlugin)
