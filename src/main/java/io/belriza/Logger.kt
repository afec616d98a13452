/*
 * Every entry goes into the LogReporter singleton's cache, so it is sent with LogConfig's
 * identity; INFO and ERROR are never dropped by the debug switch.
 */
package io.belriza

import unnamed.LogCategory
import unnamed.LogFields
import unnamed.LogLevel
import unnamed.LogReporter

/**
 * The SDK's logger: hands each entry to the app's LogReporter.
 */
internal class Logger {
    fun publishMetric(metric: Metric, value: Double, fields: LogFields) {
        // LogFields.with changes the object it is called on, so the caller's fields gain metric
        // and value.
        LogReporter.instance().reportLog("Metric ${metric.name}", LogCategory.DEFAULT, LogLevel.INFO,
                fields.with("metric", metric.name).with("value", value))
    }

    fun error(message: String, fields: LogFields) {
        LogReporter.instance().reportLog(message, LogCategory.DEFAULT, LogLevel.ERROR, fields)
    }

    fun error(message: String, e: Throwable) {
        error(message, LogFields().with("exception", e.stackTraceToString()))
    }
}
