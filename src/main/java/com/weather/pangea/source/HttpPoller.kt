/*
 * Polls a request in a loop, retrying each failed request every second, and emits each processed
 * result on pollingSource. A second, child loop rechecks staleness every second. While the poller
 * is stale, the main loop waits one second between polls instead of pollingRate. Overlapping
 * doPoll calls await the same in-flight Deferred, so they share one request. Each poll runs
 * through runner.runOnceWhileActive. start and stop launch and cancel the job that holds both
 * loops.
 */
package com.weather.pangea.source

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.coroutines.ActivatableRunner
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.difference
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Uses [request] and [process] to poll over HTTP at a rate determined by [pollingRate].
 * A failed request will be retried every 1 second.
 *
 * After [5 * pollingRate] since the last successful poll, the HttpPoller will be marked
 * stale. The stale tag will be removed after another successful poll.
 * Polling is independently started and stopped via [start] and [stop].
 */
internal class HttpPoller<T>(
    private val id: String,
    private val errorMessage: String,
    pollingRate: TimeSpan,
    private val scope: CoroutineScope,
    private val failedSource: TriggerableEventSource<String>,
    private val request: suspend () -> T?,
    private val process: (T) -> Any,
    private val runner: ActivatableRunner = ActivatableRunner(false)
) : Activatable by runner {

    var isPolling: Boolean = false
        private set
    /**
     * Counts successful polls only; it is raised in completeLoad.
     */
    var pollCount: Int = 0
        private set

    private var pollingJob: Job? = null
    private val pollingRateSource = createEventSource<TimeSpan>()
    var pollingRate: TimeSpan by event(pollingRateSource, pollingRate)
        private set

    private var _isLoading: Boolean = false

    /**
     * Set after every finished load, whether it succeeded or failed; lastPolled moves only on
     * success.
     */
    internal var lastUpdate: Instant = Instant.DISTANT_PAST
        private set
    /**
     * Staleness is measured from this value; DISTANT_PAST makes the poller stale before its first
     * success.
     */
    var lastPolled: Instant = Instant.DISTANT_PAST

    internal val pollingSource = createEventSource<Any>()

    private val polledSource = createEventSource<Unit>()

    private val becameStaleSource = createEventSource<Unit>()
    internal val becameStale: EventSource<Unit> = becameStaleSource

    /**
     * Starts true, so checks made before any success do not fire becameStale and the first waits
     * use the one-second rate.
     */
    private var isStale: Boolean = true

    /**
     * The Deferred of the latest poll; doPoll reuses it while it is still active.
     */
    private var activePoll: Deferred<Any?>? = null

    // Joins a poll that is still running instead of starting a second request
    private suspend fun doPoll(): Any? {
        val current = activePoll?.takeIf { it.isActive }
        if (current != null) {
            val severity = Severity.Verbose
            if (PangeaLogConfig.minSeverity <= severity) {
                val tag = "${PangeaLogConfig.tag}: HttpPoller"
                for (writer in PangeaLogConfig.logWriterList) {
                    writer.log(severity, "Polling request is activate: connecting to it", tag, null)
                }
            }
            return current.await()
        }
        _isLoading = true
        return coroutineScope {
            val poll = async {
                var update = request()

                // Loops until request returns non-null, so update can only still be null after
                // this loop if the coroutine stopped being active.
                while (update == null && isActive) {
                    delay(1000)
                    update = request()
                }
                // A poll that succeeds on a retry counts as a success.
                val isFailed = update == null
                completeLoad(!isFailed)
                if (isFailed) failedSource.trigger(errorMessage)
                // A null update completes the async with null, so start triggers nothing on
                // pollingSource.
                process(update ?: return@async null)
            }
            // Stored after async is launched, so a concurrent doPoll can join this request while
            // it runs.
            activePoll = poll
            poll.await()
        }
    }

    fun start() {
        // A second start while already polling is ignored, so no duplicate loops are created.
        if (isPolling) return
        isPolling = true
        pollingJob = scope.launch {
            // This child is cancelled along with pollingJob; it catches staleness between long
            // polls.
            launch {
                while (true) {
                    delay(1000)
                    checkIfStale()
                }
            }
            while (true) {
            runner.runOnceWhileActive {
                val update = doPoll()

                if (update != null) {
                    pollingSource.trigger(update)
                }
            }
                checkIfStale()
                // Example: with a 60 s rate this waits 60 000 ms while fresh, but only 1 000 ms
                // while stale.
                delay(pollingRateMillis())
            }
        }
    }

    private fun completeLoad(success: Boolean) {
        _isLoading = false
        lastUpdate = currentTime
        if (success) {
            pollCount += 1
            lastPolled = lastUpdate
            polledSource.trigger(Unit)
        }
    }

    /**
     * Cancelling pollingJob stops both loops; the event sources stay open, so start can run again.
     */
    fun stop() {
        isPolling = false

        pollingJob?.cancel()
        pollingJob = null
    }

    private fun setStale(isStale: Boolean) {
        // Only a change from fresh to stale fires the event; staying stale or becoming fresh emits
        // nothing.
        val becameStale = isStale && !this.isStale
        this.isStale = isStale

        if (becameStale) {
            becameStaleSource.trigger(Unit)
        }
    }

    internal fun checkIfStale() {
        // Example: with a 60 s rate, the poller is stale once 300 s or more have passed since
        // lastPolled.
        setStale(difference(currentTime, lastPolled) >= pollingRate.times(5))
    }

    internal fun pollingRateMillis(): Long {
        return if (isStale) {
            1_000
        } else {
            pollingRate.inWholeMilliseconds
        }
    }

    override fun dispose() {
        runner.dispose()
        pollingRateSource.complete()
        becameStaleSource.complete()
    }

    private companion object
}
