/*
 * reportLog drops DEBUG entries unless LogConfig.debug, stamps the rest, appends them to the cache
 * and echoes them to the handler. Sends run on one executor thread: they copy the cache, post it
 * with LogConfig's identity, and on success remove only the copied entries from the front. Nothing
 * is sent until LogConfig has a baseUrl and autoSend.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caches log entries and posts them to LogConfig's URL. Entries stay cached until a send is
 * answered with 2xx.
 */
class LogReporter private constructor() {
    private val cache = mutableListOf<JSONObject>()
    /**
     * One thread, so sends never overlap and each trims only the prefix it sent.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()

    fun reportLog(message: String, category: LogCategory, level: LogLevel, fields: LogFields?) {
        if (level == LogLevel.DEBUG && !LogConfig.debug) {
            return
        }
        val entry = JSONObject()
                .put("message", message)
                .put("category", category.name)
                .put("level", level.name)
                .put("timestamp", System.currentTimeMillis())
        if (fields != null) {
            val json = JSONObject()
            // JSONObject.NULL keeps a null field as a key, where put with null would drop it.
            fields.values.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
            entry.put("fields", json)
        }
        synchronized(cache) { cache.add(entry) }
        LogConfig.handler?.handle(message, level)
    }

    /** Sends the cached entries in the background; the future ends with the send. */
    fun reportCachedLogs(): Future<*> = executor.submit { sendCachedLogs() }

    /** Ends this reporter after a last send; instance() then starts a new one. */
    fun onDestroy() {
        // Same monitor as the @Synchronized instance(), so instance() cannot hand out this
        // reporter after it is cleared.
        synchronized(LogReporter) {
            if (instance === this) {
                instance = null
            }
        }
        // Submitted before shutdown, so this last send still runs; later reportCachedLogs calls
        // are rejected by the shut executor.
        executor.submit { sendCachedLogs() }
        executor.shutdown()
    }

    private fun sendCachedLogs() {
        val url = LogConfig.baseUrl ?: return
        if (!LogConfig.autoSend) {
            return
        }
        // A copy, so the network call runs without holding the cache lock.
        val entries = synchronized(cache) { cache.toList() }
        if (entries.isEmpty()) {
            return
        }
        val body = JSONObject()
                .put("advertisingId", LogConfig.advertisingId ?: JSONObject.NULL)
                .put("appId", LogConfig.appId)
                .put("appVersion", LogConfig.appVersion)
                .put("bundleVersion", LogConfig.bundleVersion)
                .put("userId", LogConfig.userId)
                .put("logs", JSONArray(entries))
        val request = Request.Builder()
                .url(url)
                .header("Authorization", LogConfig.token)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // New entries are only appended, so the sent ones are still first: sending 3
                    // while 2 arrive leaves just the 2 new ones.
                    synchronized(cache) { cache.subList(0, entries.size).clear() }
                }
            }
        } catch (e: Exception) {
            // No server: the entries stay cached for the next send.
        }
    }

    companion object {
        private var instance: LogReporter? = null

        @JvmStatic
        @Synchronized
        fun instance(): LogReporter = instance ?: LogReporter().also { instance = it }
    }
}
