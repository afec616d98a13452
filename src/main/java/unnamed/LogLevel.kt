/*
 * The name goes into each entry's level; priority picks the Logcat level.
 */
package unnamed

import android.util.Log

/** How severe a log entry is, with the Logcat priority it is shown at. */
enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    ERROR(Log.ERROR)
}
