/*
 * Exposes the log tag, minimum severity and writer list, each read from the one LogConfigState
 * held in an AtomicReference.
 */
package com.weather.pangea.core

import java.util.concurrent.atomic.AtomicReference

/**
 * Default Pangea logging configuration.
 */
internal object PangeaLogConfig {

    private val config = AtomicReference(LogConfigState())

    val tag: String
        get() = config.get().tag

    val minSeverity: Severity
        get() = config.get().minSeverity

    val logWriterList
        get() = config.get().logWriterList

}
