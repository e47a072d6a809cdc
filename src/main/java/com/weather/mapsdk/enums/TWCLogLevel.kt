/*
 * Levels are ranked by currentLevel: Info is 1 and Error is 2, so Error is higher.
 */
package com.weather.mapsdk.enums

/**
 * Log levels of the SDK; a message is logged when its level is at or above the registered one.
 */
enum class TWCLogLevel(val currentLevel: Int) {
    Info(1),
    Error(2)
}
