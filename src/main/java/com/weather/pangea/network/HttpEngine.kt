/*
 * The engine's two operations either return the whole response or stream a successful response
 * body into a processor.
 */
package com.weather.pangea.network

import com.weather.pangea.core.InputStream

/**
 * Performs HTTP requests.
 */
internal interface HttpEngine {
    /**
     * Failures carry the error body as a string, or null when it could not be read.
     */
    suspend fun request(settings: HttpRequestSettings): HttpResult<HttpResponse, String?>

    /**
     * Hands the body of a successful response to [processor] as a stream.
     */
    suspend fun stream(settings: HttpRequestSettings, processor: suspend (InputStream) -> Result<*>): HttpResult<Any?, String?>
}
