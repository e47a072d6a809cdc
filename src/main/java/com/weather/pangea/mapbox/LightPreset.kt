/*
 * Pairs each light preset with the string value written into the map style.
 */
package com.weather.pangea.mapbox

/**
 * Standard light style.
 */
public enum class LightPreset(internal val styleValue: String) {
    CUSTOM(""), DUSK("dusk"), DAWN("dawn"), DAY("day"), NIGHT("night")
}
