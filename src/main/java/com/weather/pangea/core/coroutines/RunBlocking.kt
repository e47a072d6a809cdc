package com.weather.pangea.core.coroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Run a suspending block of code to completion, blocking the current thread.
 */
internal fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking { block() }
