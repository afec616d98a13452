/*
 * All values are strings in the private "auth" file, and the typed helpers only fix the key.
 * Unlike the SDK's preference helpers, these calls run on the caller's thread.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/** The signed-in user's values, kept in the app's "auth" preferences. */
object AuthPreferences {
    private const val BUNDLE_VERSION = "bundle_version"
    private const val ADVERTISING_ID = "advertising_id"
    private const val USER_ID = "user_id"

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun getValue(context: Context, key: String, defaultValue: String?): String? =
            prefs(context).getString(key, defaultValue)

    fun setValue(context: Context, key: String, value: String?) {
        // apply() updates memory at once and writes to disk later; a null value removes the key.
        prefs(context).edit().putString(key, value).apply()
    }

    fun getBundleVersion(context: Context, defaultValue: String?): String? = getValue(context, BUNDLE_VERSION, defaultValue)

    fun setBundleVersion(context: Context, version: String) = setValue(context, BUNDLE_VERSION, version)

    /**
     * Null when never stored; nothing here stores it.
     */
    fun getAdvertisingId(context: Context): String? = getValue(context, ADVERTISING_ID, null)

    fun getUserId(context: Context, defaultValue: String?): String? = getValue(context, USER_ID, defaultValue)
}
