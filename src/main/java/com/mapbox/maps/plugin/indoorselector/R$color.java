/*
 * Holds four fixed integer constants named for indoor selector colors, read by name.
 */
package com.mapbox.maps.plugin.indoorselector;

public abstract class R$color {
    public static final int mapbox_indoor_bg = 2131100493;
    public static final int mapbox_indoor_selected_bg = 2131100494;
    public static final int mapbox_indoor_selected_text = 2131100495;
    public static final int mapbox_indoor_text = 2131100496;
}
