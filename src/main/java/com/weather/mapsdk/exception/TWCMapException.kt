package com.weather.mapsdk.exception

/**
 * Thrown when a layer is used without the authentication it needs.
 */
class TWCMapException(message: String) : RuntimeException(message)
