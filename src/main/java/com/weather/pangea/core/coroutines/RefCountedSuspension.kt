/*
 * Shares one producer call per key among the callers of execute, started in the given scope with a
 * ResourceCleaner in its context. Each caller registers a fresh token while awaiting, and when the
 * last one leaves, by success or failure, the entry is removed and the shared job is cancelled,
 * joined and cleaned.
 */
package com.weather.pangea.core.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Important: All CoroutineScopes of added producers should have a class that implements AutoCloseable as a ContextElement
 * so that if this instance is cancelled, any objects in that scope can be closed
 */
class RefCountedSuspension(private val scope: CoroutineScope) {
    private val pendingTasks = mutableMapOf<Any?, PendingTask>()

    suspend fun execute(key: Any?, consumer: (Any?) -> Unit = {}, producer: suspend (Any?) -> Any?): Any? {
        // A caller with an equal key while the entry exists reuses the running async instead of
        // calling producer again.
        val task: PendingTask = pendingTasks.getOrPut(key) {
            val cleaner = ResourceCleaner()
            val pendingJob = scope.async(cleaner) { producer(key) }
            PendingTask(
                    cleaner,
                    pendingJob
            )
        }
        val thisConsumer = Any()
        var result: Any? = null
        try {
            result = task.await(thisConsumer)
            consumer(result)
        } catch (e: Throwable) {
            // Only the last remaining caller removes and tears down the task; others just rethrow.
            if (task.complete(thisConsumer)){
                pendingTasks.remove(key)
                task.cancel()
            }
            throw e
        }

        if (task.complete(thisConsumer)) {
            pendingTasks.remove(key)
            task.cancel()
        }

        return result
    }

    private class PendingTask(internal val cleaner: ResourceCleaner, private val task: Deferred<Any?>) {
        private val consumers = HashSet<Any>()

        internal suspend fun await(consumer: Any): Any? {
            consumers.add(consumer)
            return task.await()
        }

        internal fun complete(consumer: Any): Boolean {
            consumers.remove(consumer)
            return consumers.isEmpty()
        }

        internal suspend fun cancel() {
            task.cancel()
            // NonCancellable lets the join and the cleaner's close finish even when the calling
            // coroutine is itself cancelled.
            withContext(NonCancellable) {
                task.join()
                cleaner.close()
            }
        }
    }
}
