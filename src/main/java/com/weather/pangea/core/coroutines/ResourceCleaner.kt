/*
 * Context element, keyed by its companion, that closes its held resources at most once: close
 * atomically swaps in a closed empty state, and only the caller that saw the open state closes the
 * previous resources.
 */
package com.weather.pangea.core.coroutines

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ResourceCleaner: AbstractCoroutineContextElement(Key), AutoCloseable {
    private val resources = AtomicReference(State(false, emptyList()))

    override fun close() {
        var state: State
        do {
            state = resources.get()
        } while (!resources.compareAndSet(state, State(true, emptyList())))

        if (!state.closed) {
            for (r in state.resources) {
                r.close()
            }
        }
    }

    private abstract class Resource {
        internal abstract fun close()
    }

    private data class State(internal val closed: Boolean, internal val resources: List<Resource>)

    companion object Key: CoroutineContext.Key<ResourceCleaner>
}
