/*
 * Adapts an OkHttp Response to HttpResponse, reading status, message and headers from it on each
 * access. The body is read as text or bytes, and dispose records the disposal and closes the
 * response.
 */
package com.weather.pangea.network

import okhttp3.Response

class OkHttpResponse(val okResponse: Response) : HttpResponse {
    override val statusCode: Int get() = okResponse.code
    override val message: String get() = okResponse.message
    /**
     * toMultimap keeps every value of a repeated header under one name.
     */
    override val headers: Map<String, List<String>> get() = okResponse.headers.toMultimap()

    private var disposed = false
    override val isDisposed: Boolean get() = disposed

    override suspend fun readText(): String = okResponse.body.string()

    override suspend fun readBytes(): ByteArray = okResponse.body.bytes()

    override fun dispose() {
        disposed = true
        okResponse.close()
    }
}
