/*
 * Wraps a suspend block so a dispatcher worker can run it while the caller awaits its
 * CompletableDeferred. Cancelling the deferred before the run makes the worker skip the block.
 * Cancelling it during the run cancels the block's job.
 */
package com.weather.pangea.network

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * A queued unit of work; its outcome is delivered through [result].
 */
internal class Work(private val block: suspend () -> Any?) {
    val result = CompletableDeferred<Any?>()

    /**
     * Runs the block unless it was cancelled; cancelling while it runs stops the block.
     */
    suspend operator fun invoke() {
        // A result that is already complete means the work was cancelled before a worker reached
        // it, so the block is never started.
        if (result.isCompleted) return
        try {
            coroutineScope {
                val job = async { block() }
                // Links the result to the running job, so cancelling the result cancels the block.
                // The handle is disposed once the await ends, so the job is not referenced
                // afterwards.
                val handle = result.invokeOnCompletion { job.cancel() }
                try {
                    // complete returns false if the result was cancelled meanwhile; that case is
                    // simply ignored.
                    result.complete(job.await())
                } finally {
                    handle.dispose()
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including a CancellationException, is stored in result instead of
            // being rethrown, and completeExceptionally does nothing if result is already
            // complete.
            result.completeExceptionally(e)
        }
    }

    fun cancel() {
        result.cancel()
    }
}
