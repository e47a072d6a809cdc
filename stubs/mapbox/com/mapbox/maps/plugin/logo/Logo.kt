// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.plugin.logo

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

class LogoPlugin : OrnamentSettings(Gravity.BOTTOM or Gravity.START) {
    fun updateSettings(block: LogoPlugin.() -> Unit) = block()
}

val MapView.logo: LogoPlugin get() = plugin("MAPBOX_LOGO_PLUGIN_ID", ::LogoPlugin)
