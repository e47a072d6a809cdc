package com.weather.pangea.map

/**
 * The world view (ISO 3166 country [code]) whose borders and names the map shows.
 */
data class WorldView(val code: String)
