/*
 * Keeps one boolean in the private "update" shared preferences, which reads false until it is set.
 * apply() updates the in-memory value at once and writes to disk later, so a read right after a
 * set already sees the new value.
 */
package unnamed

import android.content.Context

/** Whether the app should look for a new bundle the next time it resumes. */
object UpdatePreferences {
    private const val CHECK_FOR_UPDATE = "check_for_update"

    private fun prefs(context: Context) = context.getSharedPreferences("update", Context.MODE_PRIVATE)

    fun shouldCheckForUpdate(context: Context): Boolean = prefs(context).getBoolean(CHECK_FOR_UPDATE, false)

    fun setCheckForUpdate(context: Context, check: Boolean) {
        prefs(context).edit().putBoolean(CHECK_FOR_UPDATE, check).apply()
    }
}
