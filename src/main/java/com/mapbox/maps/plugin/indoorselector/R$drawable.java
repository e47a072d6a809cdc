/*
 * Holds three fixed integer constants named for the indoor selector's arrow and building
 * drawables.
 */
package com.mapbox.maps.plugin.indoorselector;

public abstract class R$drawable {
    public static final int mapbox_indoor_selector_arrow_down = 2131231638;
    public static final int mapbox_indoor_selector_arrow_up = 2131231639;
    public static final int mapbox_indoor_selector_building = 2131231640;
}
