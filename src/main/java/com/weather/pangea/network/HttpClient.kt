/*
 * Assembles an HttpClient from an OkHttpClient and options. Two derived OkHttp clients, one with
 * an optional disk cache and one without any cache, are built as Deferreds on an IO scope. A work
 * dispatcher limited to the configured concurrency is launched in the same scope. OkHttpEngine
 * receives both Deferreds, so this function returns without waiting for the disk.
 */
package com.weather.pangea.network

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Makes the HTTP requests of sources: queued on [workDispatcher], sent by [engine].
 */
class HttpClient internal constructor(
    internal val workDispatcher: WorkDispatcher,
    internal val engine: HttpEngine
)

/**
 * Options of [createHttpClient].
 */
class HttpClientOptions {
    /**
     * Number of requests run at the same time.
     */
    var concurrency: Int = 4

    /**
     * Whether queued requests are taken by [Priority].
     */
    var prioritized: Boolean = true

    /**
     * Directory of the response cache; null keeps no cache.
     */
    var cacheDirectory: File? = null
    /**
     * Maximum size in bytes, 50 × 1024 × 1024 = 52,428,800; used only when cacheDirectory is set.
     */
    var cacheSize: Long = 50L * 1024 * 1024
}

/**
 * Creates an [HttpClient] sending its requests through [okHttpClient].
 */
fun createHttpClient(okHttpClient: OkHttpClient, options: HttpClientOptions): HttpClient {
    // With SupervisorJob, a failing child such as a client build or a worker does not cancel the
    // other coroutines in the scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val cacheDirectory = options.cacheDirectory
    // Opening the cache touches the disk, so both clients are built on the scope.
    val client = scope.async {
        // With no directory, the given client is used unchanged, including any cache it already
        // has.
        if (cacheDirectory == null) okHttpClient
        else okHttpClient.newBuilder().cache(Cache(cacheDirectory, options.cacheSize)).build()
    }
    // cache(null) builds a client with no cache at all, even if okHttpClient was configured with
    // one.
    val noCacheClient = scope.async { okHttpClient.newBuilder().cache(null).build() }
    // Both dispatchers get the same scope and concurrency; only the order in which queued work is
    // taken differs.
    val dispatcher = if (options.prioritized) PriorityWorkDispatcher(scope, options.concurrency)
    else NonPriorityWorkDispatcher(scope, options.concurrency)
    return HttpClient(dispatcher, OkHttpEngine(client, noCacheClient))
}
