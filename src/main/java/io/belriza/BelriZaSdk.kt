/*
 * Runs every service call as a BackgroundFuture started at once, each body built by request() so
 * it carries the key and both ids. Construction order matters: the install check reads
 * SharedPreferences before storedId writes the install id, and the link comes from the activity's
 * intent. The attribution and validated-link results are stored under lock and pushed to
 * listeners; their getters hand out the same futures, so those two requests run once per SDK,
 * while every other call sends a new request.
 */
package io.belriza

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.belriza.concurrent.BackgroundFuture
import io.belriza.concurrent.CompletedFuture
import io.belriza.concurrent.SuspendTask
import io.belriza.concurrent.TimestampFormatter
import io.belriza.concurrent.withSharedPreferences
import io.belriza.concurrent.putString
import io.belriza.service.BelriZaService
import java.util.UUID
import org.json.JSONObject
import unnamed.ValidationError

/**
 * The attribution SDK, made by [BelriZaSdkBuilder.build]. Building it sets up crash reporting and
 * asks the service, in the background, for this install's attribution and, when the activity was
 * started by a link, for the link's validation. Every request carries the API key and this
 * install's user and install ids, which are kept in SharedPreferences.
 */
class BelriZaSdk internal constructor(context: Context, private val apiKey: String?, private val settings: JSONObject) {
    private val appContext: Context = context.applicationContext
    private val service = BelriZaService.instance()
    private val crashReporter = CrashReporter(appContext, Logger(), TimestampFormatter())
    private val attributionListeners = ListenerRegistry()
    private val retargetingParametersListeners = ListenerRegistry()
    private val preliminaryRetargetingParametersListeners = ListenerRegistry()
    // Guards the two known values below and their delivery to listeners, so each listener gets
    // each value exactly once whether it registers before or after the value arrives.
    private val lock = Any()
    private var attributionResponse: AttributionResponse? = null
    private var validRetargetingParameters: RetargetingParameters? = null

    /**
     * Read before installId below, because storedId creates the install id on first run: the first
     * launch sees false, later launches true.
     */
    private val alreadyInstalled = appContext.withSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) {
        contains(KEY_INSTALL_ID)
    }
    private val installId = storedId(KEY_INSTALL_ID)
    private val userId = storedId(KEY_USER_ID)
    /**
     * Only an Activity whose intent carries a data URI gives parameters; an application context or
     * a plain launch leaves this null.
     */
    private val preliminaryRetargetingParameters = (context as? Activity)?.intent?.data?.let {
        PreliminaryRetargetingParameters(this, it, alreadyInstalled)
    }
    private val attribution: AsyncFuture
    private val retargetingParameters: AsyncFuture

    init {
        // One handler a process: a later build's reporter would chain to the installed one.
        if (Thread.getDefaultUncaughtExceptionHandler() !== installedCrashHandler) {
            crashReporter.installCrashHandler()
            installedCrashHandler = crashReporter.getCrashHandler()
        }
        crashReporter.processPreviousCrashes()
        crashReporter.resumeMonitoring()

        // The builder's settings go with this request; a network or parse failure becomes the
        // future's failure, so no listener is called and attributionResponse stays null.
        attribution = background {
            val response = AttributionResponse(service.post("/attribution", request().put("settings", settings)))
            synchronized(lock) {
                attributionResponse = response
                // Listeners run on this task's thread while the lock is held, so a registration in
                // the meantime waits until they return.
                attributionListeners.notifyListeners { (it as AttributionListener).onAttributionReceived(response) }
            }
            response
        }
        // Without a link the future is already complete with null, so callers need not check for a
        // link first.
        retargetingParameters = preliminaryRetargetingParameters?.let { params ->
            background {
                // Only a valid result is stored and announced; an invalid one still resolves the
                // future, with null.
                val valid = validateNow(params).validParameters()
                if (valid != null) {
                    synchronized(lock) {
                        validRetargetingParameters = valid
                        retargetingParametersListeners.notifyListeners {
                            (it as RetargetingParametersListener).onRetargetingParametersReceived(valid)
                        }
                    }
                }
                valid
            }
        } ?: CompletedFuture(null)
    }

    /**
     * When the value is already known the listener is called right here, on the caller's thread;
     * it is still added, but the value is announced only once, so it is not called again.
     */
    fun registerAttributionListener(listener: AttributionListener): Subscription = synchronized(lock) {
        attributionResponse?.let { listener.onAttributionReceived(it) }
        attributionListeners.addListener(listener)
    }

    fun registerRetargetingParametersListener(listener: RetargetingParametersListener): Subscription = synchronized(lock) {
        validRetargetingParameters?.let { listener.onRetargetingParametersReceived(it) }
        retargetingParametersListeners.addListener(listener)
    }

    /**
     * The parameters come with the launch, so each listener gets them as it registers.
     */
    fun registerPreliminaryRetargetingParametersListener(listener: PreliminaryRetargetingParametersListener): Subscription {
        preliminaryRetargetingParameters?.let { listener.onPreliminaryRetargetingParametersReceived(it) }
        return preliminaryRetargetingParametersListeners.addListener(listener)
    }

    /** Gives the user id as a String. */
    fun getUserId(): AsyncFuture = CompletedFuture(userId)

    /** Gives the [AttributionResponse]. */
    fun getAttribution(): AsyncFuture = attribution

    /** Gives the [AdvertiserIdInfo]. */
    fun getAdvertiserIdInfo(): AsyncFuture = background {
        // AdvertisingIdClient blocks on Play services and throws when called on the main thread,
        // which is why this runs in the background.
        val info = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
        AdvertiserIdInfo(info.id, info.isLimitAdTrackingEnabled)
    }

    /** Gives the service's test group for this user, an Int. */
    fun getTestGroupId(): AsyncFuture = background {
        // getInt fails the future when the answer lacks testGroupId.
        service.post("/test-group", request()).getInt("testGroupId")
    }

    /** Gives the link, a String. */
    fun createAffiliateLink(name: String?): AsyncFuture = background {
        // A null name drops the key from the request, since org.json's put removes a key given
        // null.
        service.post("/affiliate-link", request().put("name", name)).getString("link")
    }

    /** Null when the app was not started by a link. */
    fun getPreliminaryRetargetingParameters(): PreliminaryRetargetingParameters? = preliminaryRetargetingParameters

    /** Gives the validated [RetargetingParameters], or null without a link or when not valid. */
    fun getRetargetingParameters(): AsyncFuture = retargetingParameters

    fun setCustomUserId(customUserId: String?): AsyncFuture = sendSetting("customUserId", customUserId)

    fun setAutomaticInAppPurchaseTracking(enabled: Boolean) {
        sendSetting("automaticInAppPurchaseTracking", enabled)
    }

    fun setFirebaseAppInstanceId(firebaseAppInstanceId: String?): AsyncFuture =
            sendSetting("firebaseAppInstanceId", firebaseAppInstanceId)

    fun integrateWithIronSource(ironSourceUserId: String?): AsyncFuture = sendSetting("ironSourceUserId", ironSourceUserId)

    /**
     * BelriZa sends the SDK's own user id; NoUserId sends null, which sendSetting writes as an
     * explicit null.
     */
    fun integrateWithIronSource(source: UserIdSource): AsyncFuture =
            integrateWithIronSource(if (source == UserIdSource.BelriZa) userId else null)

    fun publishEvent(event: UserEvent) {
        // No future is returned, so the caller can neither wait for the send nor see whether it
        // failed.
        background { service.post("/events", request().put("event", event.json)) }
    }

    /**
     * Returns null at once; the impression is sent in the background.
     */
    fun forwardAdImpression(impression: AdImpression): Void? {
        background { service.post("/ad-impressions", request().put("impression", impression.json)) }
        return null
    }

    fun shutdown() {
        // Only crash monitoring pauses; background requests already started are not stopped.
        crashReporter.pauseMonitoring()
    }

    internal fun validate(params: PreliminaryRetargetingParameters): AsyncFuture = background { validateNow(params) }

    private fun validateNow(params: PreliminaryRetargetingParameters): ValidateResultImpl {
        // The query map goes as a JSON object next to the full URI, for example ?promotion=spring
        // giving {"promotion":"spring"}.
        val answer = service.post("/retargeting/validate", request()
                .put("settings", settings)
                .put("uri", params.uri.toString())
                .put("parameters", JSONObject(params.parameters)))
        val valid = answer.getBoolean("valid")
        // The answer must hold an attribution even when not valid, or getJSONObject throws and the
        // validation fails. A valid answer gives a plain RetargetingParameters for the same link
        // and install flag; an invalid one carries the service's reason.
        return ValidateResultImpl(
                AttributionResponse(answer.getJSONObject("attribution")),
                if (valid) RetargetingParameters(params.uri, params.wasAlreadyInstalled()) else null,
                null,
                if (valid) null else ValidationError(answer.getString("reason")),
                valid)
    }

    /** Resolves with null once the service has the value. */
    private fun sendSetting(name: String, value: Any?): AsyncFuture = background {
        // JSONObject.NULL keeps the key with a JSON null, since put with a plain null would remove
        // it; clearing a setting still sends its key.
        service.post("/settings", request().put(name, value ?: JSONObject.NULL))
        null
    }

    /**
     * A fresh object per call, because callers add their own keys to it; a null apiKey is left
     * out.
     */
    private fun request(): JSONObject = JSONObject()
            .put("apiKey", apiKey)
            .put("userId", userId)
            .put("installId", installId)

    /**
     * The future is already running when returned, so callers that ignore it still get the request
     * sent.
     */
    private fun background(task: SuspendTask): BackgroundFuture = BackgroundFuture(task).also { it.runInBackground() }

    /** The id kept under key, made on first use. */
    private fun storedId(key: String): String = appContext.withSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) {
        // The first call for a key makes a random UUID and stores it; later calls, in this and
        // later launches, read it back.
        getString(key, null) ?: UUID.randomUUID().toString().also { putString(key, it) }
    }

    private companion object {
        const val PREFS_NAME = "belriza-sdk"
        const val KEY_USER_ID = "user_id"
        const val KEY_INSTALL_ID = "install_id"
        /**
         * Shared by every SDK built in this process, and volatile so each build's init sees the
         * handler set last.
         */
        @Volatile var installedCrashHandler: Thread.UncaughtExceptionHandler? = null
    }
}
