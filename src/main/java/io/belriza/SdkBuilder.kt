/*
 * BelriZaSdkBuilder implements each setter by storing one settings key, so setters may come in any
 * order before build.
 */
package io.belriza

/**
 * Collects the SDK's settings; build() makes the SDK with them.
 */
interface SdkBuilder {
    /**
     * Names the network (key) and campaign (value) that brought this install.
     */
    fun setTrackingId(key: String, value: String)

    /**
     * Milliseconds, like the re-attribution time frame; the re-fetch delay below is in seconds.
     */
    fun setInactivityTimeFrame(milliseconds: Long)

    fun setReAttributionTimeFrame(milliseconds: Long)

    fun setEnableFirebaseIntegration(enabled: Boolean)

    fun setReFetchReAttributionDelaySeconds(seconds: Long)

    fun setCustomUserId(customUserId: String)

    fun setAutomaticInAppPurchaseTracking(enabled: Boolean)

    fun setPlatformType(platformType: PlatformType)

    fun build(): BelriZaSdk
}
