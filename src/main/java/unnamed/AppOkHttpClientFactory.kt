/*
 * Each call builds a new client; the cache below is the only setting changed from OkHttp's
 * defaults.
 */
package unnamed

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

/** Makes the OkHttp client of React Native's network module, with a cache in the app's cache folder. */
class AppOkHttpClientFactory(private val context: Context) : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient =
            OkHttpClient.Builder()
                    .cache(Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024))
                    .build()
}
