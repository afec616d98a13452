/*
 * LogReporter calls this through LogConfig.handler for each kept entry, tagged with the activity's
 * class name without its package prefix.
 */
package unnamed

import android.app.Activity
import android.util.Log

/** Shows each reported log entry in Logcat under the activity's name. */
class ActivityLogHandler(private val activity: Activity) {
    fun handle(message: String, level: LogLevel) {
        Log.println(level.priority, activity.localClassName, message)
    }
}
