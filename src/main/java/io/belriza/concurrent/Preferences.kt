/*
 * Wraps SharedPreferences calls in runBlocking plus Dispatchers.IO, so the disk work happens on an
 * IO thread while callers keep a plain synchronous API. withSharedPreferences opens the file and
 * runs a block with it as receiver in one hop, which is how BelriZaSdk reads and creates its ids;
 * the SharedPreferences extensions each run one read or one apply() edit. Results and exceptions
 * come back to the caller unchanged.
 */
package io.belriza.concurrent

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Blocks the calling thread until getSharedPreferences returns on an IO thread, because the first
 * call for a name may read the file from disk.
 */
internal fun Context.openSharedPreferences(name: String, mode: Int): SharedPreferences {
    return runBlocking {
        withContext(Dispatchers.IO) {
            getSharedPreferences(name, mode)
        }
    }
}

/**
 * The block runs on the IO thread with the preferences as receiver, and its return value, such as
 * a stored id, is handed back to the caller.
 */
internal fun <T> Context.withSharedPreferences(name: String, mode: Int, action: SharedPreferences.() -> T): T {
    return runBlocking {
        withContext(Dispatchers.IO) {
            action(getSharedPreferences(name, mode))
        }
    }
}

/**
 * Returns defaultValue when the key is absent.
 */
internal fun SharedPreferences.getString(key: String, defaultValue: String?): String? {
    return runBlocking {
        withPreferences { prefs ->
            prefs.getString(key, defaultValue)
        }
    }
}

/**
 * apply() updates the in-memory values before returning and writes to disk later, so this does not
 * wait for the disk write.
 */
internal fun SharedPreferences.putInt(key: String, value: Int) {
    return runBlocking {
        withPreferences { prefs ->
            prefs.edit().putInt(key, value).apply()
        }
    }
}

internal fun SharedPreferences.putLong(key: String, value: Long) {
    return runBlocking {
        withPreferences { prefs ->
            prefs.edit().putLong(key, value).apply()
        }
    }
}

internal fun SharedPreferences.remove(key: String) {
    return runBlocking {
        withPreferences { prefs ->
            prefs.edit().remove(key).apply()
        }
    }
}

/**
 * Runs action on an IO thread and blocks the caller until it returns. The action's result or
 * exception passes straight back to the caller.
 */
internal fun <T> SharedPreferences.withPreferences(action: (prefs: SharedPreferences) -> T): T {
    return runBlocking {
        withContext(Dispatchers.IO) {
            action(this@withPreferences)
        }
    }
}

/**
 * Editor.putString with a null value removes the key, as remove does.
 */
internal fun SharedPreferences.putString(key: String, value: String?) {
    return runBlocking {
        withPreferences {
            it.edit().putString(key, value).apply()
        }
    }
}
