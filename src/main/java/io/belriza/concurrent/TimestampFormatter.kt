/*
 * Called as formatter(date) through invoke; BelriZaSdk hands one to its CrashReporter.
 */
package io.belriza.concurrent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a time as ISO 8601 in UTC, for example "2024-05-01T12:00:00.000Z".
 */
internal class TimestampFormatter {
    // SimpleDateFormat is not thread-safe, so each call makes its own.
    operator fun invoke(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The 'Z' is quoted text, so only the UTC zone makes it true.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
