/*
 * Runs queued work at three priority levels, each with its own channel holding up to 50 items.
 * enqueue suspends only while the chosen priority's buffer is full. executeNext waits on all three
 * channels and runs one item, taking the higher priority when several are ready. dispose closes
 * every channel and cancels the work still buffered in each.
 */
package com.weather.pangea.network

import com.weather.pangea.core.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

internal class PriorityWorkDispatcher(scope: CoroutineScope, concurrency: Int) : WorkDispatcher(scope, concurrency) {
    /**
     * getValue throws for any priority that has no entry here.
     */
    private val channelMap: Map<Priority, Channel<Work>> = mapOf(
        Priority.HIGH to Channel(50),
        Priority.NORMAL to Channel(50),
        Priority.LOW to Channel(50)
    )

    override suspend fun executeNext() {
        // select favours earlier clauses, so higher priorities are taken first
        select<Unit> {
            channelMap.getValue(Priority.HIGH).onReceive { work -> work() }
            channelMap.getValue(Priority.NORMAL).onReceive { work -> work() }
            channelMap.getValue(Priority.LOW).onReceive { work -> work() }
        }
    }

    override suspend fun enqueue(work: Work, priority: Priority) {
        channelMap.getValue(priority).send(work)
    }

    override fun dispose() {
        super.dispose()

        runBlocking {
            channelMap.values.forEach { channel ->
                if (channel.close()) {
                    for (work in channel)
                        work.cancel()
                }
            }
        }
    }
}
