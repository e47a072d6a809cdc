/*
 * Sends engine debug and verbose messages to every writer configured in PangeaLogConfig, under the
 * configured tag joined with a per-call tag.
 */
package com.weather.pangea.core.internal

import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity

/**
 * Writes through [PangeaLogConfig]; messages are built only when their severity is logged.
 */
internal object Logger {
    fun verbose(tag: String, message: () -> String) = log(Severity.Verbose, tag, message)

    fun debug(tag: String, message: () -> String) = log(Severity.Debug, tag, message)

    private inline fun log(severity: Severity, tag: String, message: () -> String) {
        // Severities compare by declaration order, so with a minimum of Info both debug and
        // verbose are skipped and the message lambda never runs.
        if (PangeaLogConfig.minSeverity <= severity) {
            val text = message()
            // A configured tag T and a call tag "Tiles" give "T: Tiles".
            val fullTag = "${PangeaLogConfig.tag}: $tag"
            for (writer in PangeaLogConfig.logWriterList) {
                writer.log(severity, text, fullTag, null)
            }
        }
    }
}
