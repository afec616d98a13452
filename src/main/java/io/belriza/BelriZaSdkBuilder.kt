/*
 * Collects settings in one JSONObject, one key per setter, so a repeated call replaces the earlier
 * value; platform starts as ANDROID until setPlatformType overwrites it. Besides the attribution
 * request, the settings also go with every link validation.
 */
package io.belriza

import android.content.Context
import org.json.JSONObject

/**
 * Settings left unset are not sent, so the service's defaults apply to them. They reach the
 * service with the attribution request.
 */
class BelriZaSdkBuilder(private val context: Context, private val apiKey: String?) : SdkBuilder {
    /**
     * Read only by build, and each build gets its own copy, so one builder can make several SDKs
     * with different settings.
     */
    private val settings = JSONObject().put("platform", PlatformType.ANDROID.toString())

    override fun setTrackingId(key: String, value: String) {
        // Nested, for example setTrackingId("net", "c1") gives trackingId
        // {"key":"net","value":"c1"}.
        settings.put("trackingId", JSONObject().put("key", key).put("value", value))
    }

    override fun setInactivityTimeFrame(milliseconds: Long) {
        settings.put("inactivityTimeFrameMillis", milliseconds)
    }

    override fun setReAttributionTimeFrame(milliseconds: Long) {
        settings.put("reAttributionTimeFrameMillis", milliseconds)
    }

    override fun setEnableFirebaseIntegration(enabled: Boolean) {
        settings.put("firebaseIntegration", enabled)
    }

    /**
     * Unlike the two time frames above, this value is in seconds.
     */
    override fun setReFetchReAttributionDelaySeconds(seconds: Long) {
        settings.put("reFetchReAttributionDelaySeconds", seconds)
    }

    override fun setCustomUserId(customUserId: String) {
        settings.put("customUserId", customUserId)
    }

    override fun setAutomaticInAppPurchaseTracking(enabled: Boolean) {
        settings.put("automaticInAppPurchaseTracking", enabled)
    }

    override fun setPlatformType(platformType: PlatformType) {
        settings.put("platform", platformType.toString())
    }

    /**
     * The SDK gets a copy, so later setter calls do not change it.
     */
    override fun build(): BelriZaSdk = BelriZaSdk(context, apiKey, JSONObject(settings.toString()))
}
