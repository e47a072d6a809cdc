/*
 * Runs one configured HTTP request through an engine, queued on a work dispatcher at a chosen
 * priority. Each execute method reads the body in its own form (text, retained buffer or stream)
 * and hands it to a caller processor. Engine failures pass through unchanged, and exceptions
 * become HttpInvalidResponse, except cancellation.
 */
package com.weather.pangea.network

import com.weather.pangea.cache.Buffer
import com.weather.pangea.core.InputStream
import java.util.concurrent.CancellationException

internal class HttpRequest(
    options: HttpRequestOptions,
    private val workDispatcher: WorkDispatcher,
    private val engine: HttpEngine
) {
    /**
     * Built once from the options, so every execute call on this instance sends the same settings.
     */
    val settings = HttpRequestSettings(options)

    private suspend fun <T> executeRequest(block: suspend HttpResponse.() -> T) =
        when(val response = engine.request(settings)) {
            is HttpSuccess -> {
                try {
                    response.result.toHttpResult { block() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    HttpInvalidResponse<String?>(e)
                }
            }
            is HttpIoFailure -> response
            is HttpInvalidResponse<String?> -> response
            is HttpFailure -> response
        }

    /**
     * The body is read as text first, then the processor turns it into the success value.
     */
    suspend fun <T> executeForString(priority: Priority = Priority.NORMAL, processor: suspend (String) -> T) =
        workDispatcher.enqueue(priority) {
            when (val response = executeRequest { readText() }) {
                is HttpSuccess -> {
                    // A processor exception is wrapped as HttpInvalidResponse, so a bad body does
                    // not throw out of the dispatcher.
                    try {
                        HttpSuccess(processor(response.result))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        HttpInvalidResponse<String?>(e)
                    }
                }
                is HttpFailure -> response
                is HttpInvalidResponse<String?> -> response
                is HttpIoFailure -> response
            }
        }

    suspend fun executeForDataBuffer(priority: Priority = Priority.NORMAL, processor: suspend Buffer.() -> Any): HttpResult<Any, String?> =
        workDispatcher.enqueue(priority) {
            // The buffer is retained while the response is open and released once processing is done
            when (val response = executeRequest { dataBuffer().apply { retain() } }) {
                is HttpSuccess -> {
                    try {
                        HttpSuccess(response.result.run {
                            try {
                                processor()
                            } finally {
                                release()
                            }
                        })
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        HttpInvalidResponse<String?>(e)
                    }
                }
                is HttpFailure -> response
                is HttpInvalidResponse<String?> -> response
                is HttpIoFailure -> response
            }
        }

    suspend fun executeStreaming(priority: Priority = Priority.NORMAL, processor: suspend (InputStream) -> Result<*>): Any =
        workDispatcher.enqueue(priority) {
            // Goes straight to the engine, skipping executeRequest, so no exception mapping
            // happens here.
            engine.stream(settings, processor)
        }

}
