/*
 * Disposes once by swapping its callback for a sentinel, which isDisposed then checks.
 */
package com.weather.pangea.core

import kotlin.properties.Delegates

/**
 * A simple implementation of [Disposable].
 */
public class SimpleDisposable(
    onDispose: () -> Unit = NO_OP
) : Disposable {
    private var onDispose: () -> Unit by Delegates.observable(onDispose) { _, _, _ -> Unit }

    override val isDisposed: Boolean
        get() = onDispose == ALREADY_DISPOSED_CALLBACK

    override fun dispose() {
        val callback = onDispose
        // The swap comes before the call, so isDisposed is already true inside the callback.
        onDispose = ALREADY_DISPOSED_CALLBACK
        callback()
    }
}
