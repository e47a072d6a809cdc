/*
 * Runs a block once activation is signalled by a Boolean event, launching it again after each
 * deactivation cancels it, until one run ends without cancellation; cancel stops listening to the
 * event.
 */
package com.weather.pangea.core.coroutines

import com.weather.pangea.core.EventSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class ActivatableTask(event: EventSource<Boolean>, private val block: suspend CoroutineScope.() -> Unit) {

    private var job: Job? = null

    private var activated = CompletableDeferred<Unit>()

    private val activatedDisposable = event.subscribe {
        if (it) {
            activated.complete(Unit)
        } else {
            // A fresh deferred makes the run loop wait for the next true, and cancelling the job
            // makes runJob return false so the loop repeats.
            activated = CompletableDeferred()
            job?.cancel()
        }
    }

    internal suspend fun run() {
        while (true) {
            activated.await()
            if (runJob()) break
        }
    }

    internal fun cancel() {
        activatedDisposable.dispose()
    }

    private suspend fun runJob() = coroutineScope {
        val j = launch(block = block)
        job = j
        j.join()
        !j.isCancelled
    }
}
