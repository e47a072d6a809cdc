/*
 * The contract for an in-flight fetch. Callers read its partial result, pending state and failure
 * count, and stop it by disposing it.
 */
package com.weather.pangea.source

import com.weather.pangea.core.Disposable

/**
 * Progress of a fetch; disposing it cancels what is still pending.
 */
interface FetchProgress<out T> : Disposable {
    /**
     * Identifies the request; passing it back to the next fetch lets a source keep this fetch.
     */
    val token: Any?

    /**
     * What has been fetched so far.
     */
    val result: T

    /**
     * True while some parts are still loading, so result may still change.
     */
    val isPending: Boolean

    /**
     * Number of parts that failed.
     */
    val failed: Int
}
