/*
 * Holds three fixed integer constants named for the indoor selector's building and scroll strings.
 */
package com.mapbox.maps.plugin.indoorselector;

public abstract class R$string {
    public static final int mapbox_indoorselector_building = 2132018874;
    public static final int mapbox_indoorselector_scroll_down = 2132018875;
    public static final int mapbox_indoorselector_scroll_up = 2132018876;
}
