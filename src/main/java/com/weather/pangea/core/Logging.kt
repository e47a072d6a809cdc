/*
 * Defines log severities mapped to Android's priority constants, a pluggable writer interface, a
 * writer for the Android log and the setting that chooses tag, threshold and writers. Enum
 * declaration order is the severity order, so comparing two severities compares their importance.
 */
package com.weather.pangea.core

import android.util.Log

/**
 * How important a log message is, from least to most.
 */
enum class Severity(internal val priority: Int) {
    Verbose(Log.VERBOSE),
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warn(Log.WARN),
    Error(Log.ERROR)
}

/**
 * Writes log messages somewhere.
 */
fun interface LogWriter {
    fun log(severity: Severity, message: String, tag: String, throwable: Throwable?)
}

/**
 * Writes log messages to the Android log.
 */
object AndroidLogWriter : LogWriter {
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        // Log.println takes no throwable, so its stack trace is appended to the message on a new
        // line.
        Log.println(severity.priority, tag, if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}")
    }
}

/**
 * A logging setting: messages of at least [minSeverity] go to every writer of [logWriterList] under [tag].
 */
data class LogConfigState(
    val tag: String = "MapEngine",
    val minSeverity: Severity = Severity.Info,
    val logWriterList: List<LogWriter> = listOf(AndroidLogWriter)
)
