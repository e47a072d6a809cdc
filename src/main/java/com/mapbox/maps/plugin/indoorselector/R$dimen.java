/*
 * Holds two fixed integer constants named for indoor selector dimensions.
 */
package com.mapbox.maps.plugin.indoorselector;

public abstract class R$dimen {
    public static final int mapbox_indoor_corner_radius = 2131166322;
    public static final int mapbox_indoor_item_height = 2131166324;
}
