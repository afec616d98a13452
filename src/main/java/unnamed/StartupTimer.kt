/*
 * Holds one process-wide timer once configure() has run. setStartTime stamps
 * SystemClock.elapsedRealtime(), which counts from boot and ignores wall-clock changes.
 * startTimeMillis reads 0 until it is stamped.
 */
package unnamed

import android.os.SystemClock

/** When the app's start began, for measuring how long it takes. */
class StartupTimer {
    var startTimeMillis = 0L
        private set

    fun setStartTime() {
        startTimeMillis = SystemClock.elapsedRealtime()
    }

    companion object {
        private var instance: StartupTimer? = null

        /** Null until AppConfigurator has configured the app. */
        @JvmStatic
        fun getInstance(): StartupTimer? = instance

        internal fun configure() {
            instance = StartupTimer()
        }
    }
}
