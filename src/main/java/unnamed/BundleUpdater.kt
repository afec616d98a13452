/*
 * checkForUpdate arms a 15 s countdown on the main looper, then fetches the manifest and downloads
 * the bundle on one background thread. Success cancels the countdown and notifies observers with
 * the download's result; any failure is recorded to Crashlytics and leaves the countdown to fire,
 * so the listener learns that no bundle came.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper
import java.io.File
import java.io.IOException
import java.util.Observable
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Looks for a new JS bundle at the update URL, downloads it and notifies observers with its
 * RemoteBundle.Info. The countdown listener is told when no bundle came within 15 s.
 */
class BundleUpdater private constructor() : Observable() {
    private var countDownListener: CountDownListener? = null
    private val client = OkHttpClient()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reads the listener when it fires, so the one set last by getInstance is told.
     */
    private val countDown = Runnable { countDownListener?.onCountDownFinished() }

    fun checkForUpdate(context: Context) {
        val bundlesDir = File(context.filesDir, "bundles")
        // Removing first restarts the wait: two checks 5 s apart end the countdown 15 s after the
        // second.
        mainHandler.removeCallbacks(countDown)
        mainHandler.postDelayed(countDown, COUNT_DOWN_MILLIS)
        executor.execute {
            try {
                val manifestUrl = updateUrl.toHttpUrl()
                val manifest = client.newCall(Request.Builder().url(manifestUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx answer becomes an exception, so it takes the same path as a
                        // network failure.
                        throw IOException("Manifest request failed with ${response.code}: $manifestUrl")
                    }
                    JSONObject(response.body!!.string())
                }
                val info = RemoteBundle(manifest, manifestUrl).download(client, bundlesDir)
                mainHandler.removeCallbacks(countDown)
                // Observable.notifyObservers does nothing unless setChanged came first.
                setChanged()
                // Observers run on the executor's thread, not the main thread.
                notifyObservers(info)
            } catch (e: Exception) {
                ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(Exception("Bundle update failed", e))
            }
        }
    }

    companion object {
        const val COUNT_DOWN_MILLIS = 15_000L

        /** The update manifest's URL, a setting: runs point it at a server on this machine. */
        @JvmStatic
        var updateUrl = "https://bundles.service.example/android/manifest.json"

        private val instance = BundleUpdater()

        /** The one updater; it tells the latest listener about the countdown. */
        @JvmStatic
        fun getInstance(listener: CountDownListener): BundleUpdater {
            instance.countDownListener = listener
            return instance
        }
    }
}
