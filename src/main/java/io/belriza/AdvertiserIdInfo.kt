package io.belriza

/**
 * The device's advertising id and whether the user limited ad tracking.
 */
class AdvertiserIdInfo(val advertiserId: String, val isLimitedAdTracking: Boolean)
