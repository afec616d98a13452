/*
 * Sends JSON requests to the auth service with OkHttp and keeps the returned tokens in
 * AuthPreferences. buildCommonHeaders assembles the device, locale and app headers.
 * buildAuthHeaders puts the stored access token in front of them as Authorization. refreshToken
 * sends the stored refresh token instead, and through postAndSaveTokens stores the new access and
 * refresh tokens, each prefixed with "Bearer ". The two posting methods block the calling thread,
 * build a fresh client per call and report failures to Crashlytics rather than throwing, while
 * appsFlyerId posts its id from a timer thread after a delay.
 */
package unnamed

import android.content.Context
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class NetworkAuthClient {

    /**
     * Returns at once; the post happens later on the timer thread, and its boolean result is
     * discarded.
     */
    fun appsFlyerId(context: Context, appsFlyerId: String) {
        val json = JSONObject()

        json.put("id", appsFlyerId)

        // Send the id after a fixed delay
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the Timer's own background thread 30 000 ms after scheduling. The
                // blocking post therefore never runs on the caller's thread, and the auth headers
                // are read when the task fires. The timer then ends its thread.
                postRequest("$apiUrl/notifications/v1/appsflyer-id", buildAuthHeaders(context), json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                timer.cancel()
            }
        }, 30 * 1000)

    }

    /**
     * Returns true only for a successful (2xx) response. A URL that does not parse returns false
     * before any request is made, and any exception, such as a connection failure or timeout, is
     * recorded and yields false.
     */
    fun postRequest(
        url: String,
        headers: Headers,
        body: RequestBody?
    ): Boolean {
        var isSuccess = false
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            return isSuccess
        }

        // Each call builds its own client, here with 30-second connect and read timeouts.
        val clientBuilder = OkHttpClient.Builder()


        try {
            val request = Request.Builder().apply {
                url(httpUrl)
                headers(headers)
                // With a null body post is never called, so OkHttp sends the request as a GET.
                if (body != null) {
                    post(body)
                }
            }.build()

            val client = clientBuilder.apply {
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(30, TimeUnit.SECONDS)
            }.build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                isSuccess = true
            } else {
                val errorBody = response.body
                // 401 and 403 responses are not recorded. Any other failure with a body is
                // recorded with its code, body text and URL; a 500 with body "oops" records
                // "Network request unsuccessful code: 500 body: oops url: ...".
                if (errorBody != null && response.code != 403 && response.code != 401) {
                    val errorMsg =
                        "code: ${response.code} body: ${errorBody.string()} url: $url"
                    ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
                        Exception("Network request unsuccessful $errorMsg"))
                }
            }
            response.close()

        } catch (e: Exception) {
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
                Exception("Network request unsuccessful ${e.localizedMessage}")
            )
        }

        return isSuccess
    }

    /**
     * Works like postRequest, but on success it also parses the body as JSON and stores
     * refreshToken and accessToken under "refresh_token" and "token".
     */
    fun postAndSaveTokens(
        url: String,
        headers: Headers,
        body: RequestBody?,
        context: Context
    ): Boolean {
        var isSuccess = false
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            return isSuccess
        }

        val clientBuilder = OkHttpClient.Builder()


        try {
            val request = Request.Builder().apply {
                url(httpUrl)
                headers(headers)
                if (body != null) {
                    post(body)
                }
            }.build()

            val client = clientBuilder.apply {
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(30, TimeUnit.SECONDS)
            }.build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val body = response.body
                if (body != null) {
                    try {
                        // The refresh token is saved before the access token is read. If
                        // accessToken is missing, the new refresh token is already stored when the
                        // JSONException is recorded.
                        val json = JSONObject(body.string())

                        AuthPreferences.setValue(
                            context,
                            "refresh_token",
                            "Bearer ${json.getString("refreshToken")}"
                        )

                        AuthPreferences.setValue(
                            context,
                            "token",
                            "Bearer ${json.getString("accessToken")}"
                        )
                    } catch (e: JSONException) {
                        ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
                            Exception("Error while reading auth tokens ${e.localizedMessage}")
                        )
                    }
                }

                // Success depends only on the HTTP status, so a missing body or unreadable JSON
                // still returns true.
                isSuccess = true
            } else {
                val errorBody = response.body
                if (errorBody != null && response.code != 403 && response.code != 401) {
                    val errorMsg =
                        "code: ${response.code} body: ${errorBody.string()} url: $url"
                    ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
                        Exception("Network request unsuccessful $errorMsg"))
                }
            }
            response.close()

        } catch (e: Exception) {
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
                Exception("Network request unsuccessful ${e.localizedMessage}")
            )
        }

        return isSuccess
    }

    /**
     * Authorization comes from the stored access token, or "" if none is stored. Common headers
     * are built with hasAuthorization = true, so no second Authorization is added.
     */
    fun buildAuthHeaders(context: Context): Headers {
        // The Authorization header is added first and the common headers are appended after it.
        val commonHeaders = buildCommonHeaders(context, true)

        val headers = Headers.Builder().apply {
            add(
                "Authorization",
                AuthPreferences.getValue(context, "token", "") ?: ""
            )
        }.addAll(commonHeaders).build()

        return headers
    }

    /**
     * Advertising and user ids that are not stored are sent as empty strings rather than being
     * left out.
     */
    fun buildCommonHeaders(context: Context, hasAuthorization: Boolean): Headers {
        val headers = Headers.Builder().apply {
            add("Content-Type", "application/json")
            add(
                "X-Advertiser-Id",
                AuthPreferences.getAdvertisingId(context) ?: ""
            )
            add("X-User-Uuid", AuthPreferences.getUserId(context, "") ?: "")
            // Only the language part of the default locale is kept: en_US yields en, and a locale
            // with no underscore, such as fr, is kept whole.
            add(
                "X-Locale",
                Locale.getDefault().toString().split("_".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0]
            )
            // When hasAuthorization is false, the stored refresh token is sent as Authorization
            // instead. refreshToken passes false.
            if (!hasAuthorization) {
                add("Authorization", AuthPreferences.getValue(context, "refresh_token", null) ?: "")
            }
            add("X-App-Id", "YOUR_APP_ID")
            add("X-App-Version", "510")
            add("X-Device-Id", DeviceInfo.readAndroidId(context))
        }.build()

        return headers
    }

    /**
     * Posts an empty body with no media type, so the refresh token in the Authorization header is
     * the only credential sent. The result is the success flag of postAndSaveTokens.
     */
    fun refreshToken(context: Context): Boolean {
        return postAndSaveTokens(
            "$apiUrl/auth/v1/refresh-token",
            buildCommonHeaders(context, false),
            RequestBody.create(null, ""),
            context
        )
    }

    /**
     * The companion object is shared by all instances. Changing apiUrl affects every later
     * request, including a pending appsFlyerId post, which builds its URL when the timer fires.
     */
    companion object {
        /** The auth service's URL, a setting: runs point it at a server on this machine. */
        @JvmStatic
        var apiUrl = "https://api.service.example"
    }

}
