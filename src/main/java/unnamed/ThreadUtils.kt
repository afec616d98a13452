/*
 * Tells whether the calling thread is the main looper's thread.
 */
package unnamed

import android.os.Looper

object ThreadUtils {
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()
}
