/*
 * Mutable request options are copied into fixed settings when a request is made. Changing an
 * options object afterwards does not alter a request already made from it.
 */
package com.weather.pangea.network

/**
 * Options of an HTTP request to [url].
 */
class HttpRequestOptions(var url: String) {
    /**
     * Any HTTP method name may be set; GET is the default.
     */
    var method: String = "GET"
    var headers: Map<String, String> = emptyMap()
    /**
     * Null sends no request body.
     */
    var body: String? = null

    /**
     * Whether the response cache may answer the request.
     */
    var useCache: Boolean = true

    /**
     * Whether a compressed body is uncompressed before it is read.
     */
    var autoUncompress: Boolean = true
}

/**
 * The settings of a request, fixed from [HttpRequestOptions] when the request is made.
 */
internal class HttpRequestSettings(options: HttpRequestOptions) {
    val url = options.url
    val method = options.method
    /**
     * toMap copies the headers, so later changes to a mutable map passed in do not reach the
     * request.
     */
    val headers = options.headers.toMap()
    val body = options.body
    val useCache = options.useCache
    val autoUncompress = options.autoUncompress
}
