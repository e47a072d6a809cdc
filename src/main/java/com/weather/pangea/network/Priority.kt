/*
 * Three levels of priority for queued network work.
 */
package com.weather.pangea.network

/**
 * Order in which queued work is taken by a priority [WorkDispatcher].
 */
enum class Priority {
    HIGH, NORMAL, LOW
}
