/*
 * Sends HTTP requests through OkHttp, using either a caching or a non-caching client for each
 * request, and wraps the outcome in HttpResult values. request builds an OkHttp Request from the
 * settings, awaits the chosen client and executes the call synchronously, turning an IOException
 * into HttpIoFailure. stream reuses request and, on success, hands the response body's byte stream
 * to a caller-supplied processor. Any other exception from that step becomes HttpInvalidResponse.
 */
package com.weather.pangea.network

import com.weather.pangea.core.InputStream
import com.weather.pangea.core.toPangea
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class OkHttpEngine(
    private val httpClient: Deferred<OkHttpClient>,
    private val noCacheClient: Deferred<OkHttpClient>
) : HttpEngine {
    override suspend fun request(settings: HttpRequestSettings): HttpResult<HttpResponse, String?> {
        return try {
            val client = if (settings.useCache) httpClient else noCacheClient

            // Awaiting the Deferred suspends until the client is built, and execute then blocks
            // the current thread until response headers arrive.
            val okHttpResponse = client.await()
                .newCall(settings.toRequest())
                .execute()

            HttpSuccess(OkHttpResponse(okHttpResponse))
        } catch (e: IOException) {
            HttpIoFailure(e)
        }
    }

    private fun HttpRequestSettings.toRequest(): Request {
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        headers.forEach { (k, v) -> requestBuilder.header(k, v) }
        // When the caller sets Accept-Encoding itself, OkHttp does not decompress the body
        // transparently, so the caller gets the raw gzip bytes.
        if (!autoUncompress)
            requestBuilder.header("Accept-Encoding", "gzip")
        requestBuilder.method(method, body?.toRequestBody())
        return requestBuilder.build()
    }

    override suspend fun stream(settings: HttpRequestSettings, processor: suspend (InputStream) -> Result<*>): HttpResult<Any?, String?> {
        return when (val result = request(settings)) {
            is HttpIoFailure,
            is HttpInvalidResponse,
            is HttpFailure -> result
            is HttpSuccess -> {
                try {
                    val response = result.result
                    response.toHttpResult {
                        // The cast holds because request wraps every successful response in
                        // OkHttpResponse.
                        val stream = (response as OkHttpResponse).okResponse.body.byteStream().toPangea()
                        processor(stream).toHttpResult()
                    }
                } catch (e :CancellationException) {
                    throw e
                } catch (e :Exception) {
                    HttpInvalidResponse(e)
                }
            }
        }
    }
}
