/*
 * Runs requests against a local server through one shared client and checks the three ways to read
 * a body. It also checks that each kind of failure comes back as a result value rather than as an
 * exception. The last test checks the order in which the two work dispatchers start queued jobs.
 */
package com.weather.pangea.network

import com.weather.pangea.data.bitmapFrom
import com.weather.pangea.data.parseGeoJson
import kotlinx.coroutines.*
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException

/** Requests for a string, a buffer and a stream over OkHttp, their failures, and the dispatchers' order. */
@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    private val client by lazy { stub.StubServer.start(); createHttpClient(OkHttpClient(), HttpClientOptions()) }
    private val sun = "https://api.tiles.example/v3"
    private val info = "$sun/TileServer/series/product/radar?apiKey=sun-1001"
    private val tile = "$sun/TileServer/tile?product=radar&apiKey=sun-1001&xyz=3:5:4"
    private fun request(url: String) = HttpRequest(HttpRequestOptions(url), client.workDispatcher, client.engine)

    @Test
    fun stringBufferAndStream() = runBlocking {
        // Each execute call passes the body to the block and wraps what the block returns in
        // HttpSuccess.
        assertEquals(25, (request(info).executeForString { JSONObject(it).getJSONArray("series").length() } as HttpSuccess).result)
        assertEquals(256, (request(tile).executeForDataBuffer(Priority.HIGH) { bitmapFrom(this)!!.width } as HttpSuccess).result)
        val quakes = request("$sun/FeatureServer/tile?product=earthquakes&apiKey=sun-1001&xyz=1:1:2").executeStreaming { s ->
            parseGeoJson(s, { false }).map { it.size }
        }
        assertEquals(6, (quakes as HttpSuccess<*>).result)
    }

    @Test
    fun failuresBecomeResults() = runBlocking {
        val denied = request(info.replace("sun-1001", "wrong")).executeForString { it } as HttpFailure
        assertTrue(denied.statusCode == 401 && denied.error!!.contains("Invalid apiKey"))
        assertTrue((request("https://localhost:1/x").executeForString { it } as HttpIoFailure).exception is ConnectException)
        // An exception thrown inside the block, such as parsing tile bytes as JSON or the error()
        // call below, comes back as HttpInvalidResponse instead of escaping the call.
        assertTrue(request(tile).executeForString { JSONObject(it) } is HttpInvalidResponse)
        assertTrue(request(info).executeForDataBuffer { error("not an image: ${getSize()} bytes") } is HttpInvalidResponse)
        assertTrue(request(tile).executeStreaming { parseGeoJson(it, { false }) } is HttpInvalidResponse<*>)
    }

    @Test
    fun priorityDispatcherTakesHighFirstOthersInOrder() = runBlocking {
        val priorities = Priority.values().reversed()
        for ((dispatcher, expected) in listOf(PriorityWorkDispatcher(CoroutineScope(Dispatchers.Default), 1) to priorities.reversed(),
            NonPriorityWorkDispatcher(CoroutineScope(Dispatchers.Default), 1) to priorities)) {
            val (started, gate) = CompletableDeferred<Unit>() to CompletableDeferred<Unit>()
            val order = mutableListOf<Priority>()
            // Both dispatchers are built with 1, so this LOW job holds the only slot until gate
            // completes, and started proves it is running first.
            val busy = launch { dispatcher.enqueue(Priority.LOW) { started.complete(Unit); gate.await() } }
            started.await()
            // UNDISPATCHED runs each launch up to its first suspension at once, so every priority
            // is queued, in reverse declaration order, while the slot is still busy. The priority
            // dispatcher must put them back in declaration order, and the other must keep them as
            // queued.
            val queued = priorities.map { p -> launch(start = CoroutineStart.UNDISPATCHED) { dispatcher.enqueue(p) { synchronized(order) { order += p } } } }
            gate.complete(Unit)
            (queued + busy).joinAll()
            assertEquals(expected, order)
            dispatcher.dispose()
        }
    }
}
