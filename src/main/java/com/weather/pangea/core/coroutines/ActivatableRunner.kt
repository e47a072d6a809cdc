package com.weather.pangea.core.coroutines

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.startWith
import kotlinx.coroutines.CoroutineScope

/**
 * Runs tasks only when [activate] has been called until [deactivate] called again
 */
class ActivatableRunner(active: Boolean) : Activatable {
    override var isDisposed: Boolean = false
        private set

    private val isActiveSource = createEventSource<Boolean>()

    var isActive by isActiveSource.event(active)
        private set

    override fun activate() {
        isActive = true
    }

    override fun deactivate() {
        isActive = false
    }

    /**
     * Runs [block] exactly once when active, as soon as [activate] is called.
     *
     * If [deactivate] is called, [block] will be cancelled.
     *
     * [activate] and [deactivate] can be called in any order, and the block
     * will run exactly once, and complete, or will be cancelled when [deactivate] is apparently (in time)
     * called;
     */
    suspend fun runOnceWhileActive(block: suspend CoroutineScope.() -> Unit) {
        // startWith replays the current state, so a runner that is already active starts the block
        // without waiting for another event. The finally always drops the subscription, even when
        // the block throws or the caller is cancelled.
        ActivatableTask(isActiveSource.startWith(isActive), block).run {
            try {
                run()
            } finally {
                cancel()
            }
        }
    }

    override fun dispose() {
        // Set false before completing the source so subscribers see the deactivation and cancel
        // any running block.
        isActive = false
        isDisposed = true
        isActiveSource.complete()
    }
}
