/*
 * Runs queued work in arrival order through one channel that holds up to 50 items. enqueue
 * suspends while the buffer is full, and executeNext suspends until work arrives and then runs it.
 */
package com.weather.pangea.network

import com.weather.pangea.core.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

internal class NonPriorityWorkDispatcher(scope: CoroutineScope, concurrency: Int) : WorkDispatcher(scope, concurrency) {
    private val channel = Channel<Work>(50)


    override suspend fun executeNext() {
        channel.receive()()
    }

    override suspend fun enqueue(work: Work, priority: Priority) {
        channel.send(work)
    }

    override fun dispose() {
        super.dispose()

        runBlocking {
            // Only a successful close drains the channel, and leftover buffered work is cancelled
            // rather than run.
            if (channel.close()) {
                for (work in channel) {
                    work.cancel()
                }
            }
        }
    }
}
