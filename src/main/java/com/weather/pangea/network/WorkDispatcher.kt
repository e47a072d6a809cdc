/*
 * Base for dispatchers that feed queued Work to a fixed number of worker coroutines. Callers use
 * the suspending enqueue(priority, block). It starts the workers on first use, hands a Work to the
 * subclass queue through the abstract enqueue, and awaits the Work's result. Each worker loops on
 * executeNext, which subclasses implement by taking the next queued Work and invoking it.
 */
package com.weather.pangea.network

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs queued [Work] on [concurrency] workers launched in [scope].
 */
internal abstract class WorkDispatcher(private val scope: CoroutineScope, private val concurrency: Int) {

    // Started on first use, so subclasses have built their queues before a worker reads them.
    private val workers: List<Job> by lazy {
        List(concurrency) {
            scope.launch {
                // Each worker keeps taking work until its job is cancelled; executeNext is
                // expected to suspend while the queue is empty.
                while (isActive) executeNext()
            }
        }
    }

    /**
     * Waits for the next queued work and runs it.
     */
    abstract suspend fun executeNext()

    abstract suspend fun enqueue(work: Work, priority: Priority)

    /**
     * Queues [block] with [priority] and suspends until a worker has run it.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> enqueue(priority: Priority, block: suspend () -> T): T {
        // Reading the lazy property launches the workers on the first call, for example four jobs
        // when concurrency is 4.
        workers
        val work = Work(block)
        try {
            enqueue(work, priority)
            // The unchecked cast holds because the result is the value the block of type T
            // returned.
            return work.result.await() as T
        } catch (e: CancellationException) {
            // If the caller is cancelled while waiting, cancelling the Work makes a worker skip it
            // or stops it mid-run.
            work.cancel()
            throw e
        }
    }

    open fun dispose() {
        // Stops the workers. Reading the lazy property here launches them first if no work was
        // ever queued.
        workers.forEach { it.cancel() }
    }
}
