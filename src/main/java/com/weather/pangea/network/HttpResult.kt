/*
 * Models HTTP outcomes as a sealed hierarchy and converts responses and Kotlin Result values into
 * it. Each subclass fixes the type parameter it does not use to Nothing. Because both parameters
 * are covariant, any outcome fits an HttpResult<T, E> for any T and E.
 */
package com.weather.pangea.network

import java.io.IOException

/**
 * Outcome of an HTTP request: a value of type [T] or a failure whose error body is of type [E].
 */
sealed class HttpResult<out T, out E>

/**
 * The request succeeded with [result].
 */
class HttpSuccess<out T>(val result: T) : HttpResult<T, Nothing>()

/**
 * The server answered with a status outside 2xx; [error] holds the body.
 */
class HttpFailure<out E>(val statusCode: Int, val message: String, val error: E) : HttpResult<Nothing, E>()

/**
 * The request could not be made or its body could not be read.
 */
class HttpIoFailure(val exception: IOException) : HttpResult<Nothing, Nothing>()

/**
 * The response arrived but could not be processed.
 */
class HttpInvalidResponse<out E>(val exception: Exception) : HttpResult<Nothing, E>()

/**
 * The value of a success, or null for any failure.
 */
internal val <T> HttpResult<T, *>.successOrNull: T?
    get() = (this as? HttpSuccess<T>)?.result

/**
 * Runs [block] on a 2xx response, or reads the error body otherwise; the response is disposed afterwards.
 * A block that gives an [HttpResult] itself gives that result.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> HttpResponse.toHttpResult(block: suspend HttpResponse.() -> T): HttpResult<T, String?> =
    try {
        // A block that already returns an HttpResult is passed through as is; any other value is
        // wrapped in HttpSuccess. For a non-2xx response, the body is read as best effort. For
        // example, a 404 whose body reads "not found" gives HttpFailure(404, message, "not
        // found"), and a body that throws while being read gives a null error.
        if (isSuccess) block().let { it as? HttpResult<T, String?> ?: HttpSuccess(it) }
        else HttpFailure(statusCode, message, runCatching { readText() }.getOrNull())
    } finally {
        // Runs even when block throws, so the response is always disposed. The exception itself
        // propagates rather than becoming an HttpResult, and block must not keep the response
        // after it returns.
        dispose()
    }

/**
 * A failed [Result] becomes [HttpInvalidResponse].
 */
internal fun Result<*>.toHttpResult(): HttpResult<Any?, String?> = fold(
    { HttpSuccess(it) },
    { HttpInvalidResponse(it as? Exception ?: Exception(it)) }
)
