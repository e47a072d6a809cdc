/*
 * Builds a feature's data time from its numeric properties, using the product validity unless the
 * feature gives its own validity span.
 */
package com.weather.pangea.source

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Validity
import com.weather.pangea.time.TimeSpan
import kotlin.time.Instant

internal fun sunDataTimeFrom(properties: Map<*, *>, productValidity: Validity): DataTime? {
    val forecastTimeMs = (properties["forecastTime"] as? Number)?.toLong()
    val forecastTime = forecastTimeMs?.let { Instant.fromEpochMilliseconds(it) }

    val validTimeMs = (properties["validTime"] as? Number)?.toLong()
    val validTime = validTimeMs?.let { Instant.fromEpochMilliseconds(it) }

    val validityMs = (properties["validity"] as? Number)?.toLong()
    val validity = validityMs?.let { Validity(TimeSpan(milliseconds = it), TimeSpan.ZERO) } ?: productValidity

    // A forecast time wins and keeps any valid time beside it; validTime alone becomes the
    // instant; with neither, null is returned even if validity was set.
    return when {
        forecastTime != null -> DataTimeInstant(forecastTime, validity, validTime)
        validTime != null -> DataTimeInstant(validTime, validity)
        else -> null
    }
}
