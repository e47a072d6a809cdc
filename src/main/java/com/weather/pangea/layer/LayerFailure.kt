package com.weather.pangea.layer

import kotlin.time.Instant

/**
 * A failure of a layer to load the request [requestToken], retried [retryCount] times, last at [timeStamp].
 */
data class LayerFailure(val requestToken: Any, val retryCount: Int, val timeStamp: Instant)
