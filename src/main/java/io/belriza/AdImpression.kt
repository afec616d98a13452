/*
 * Builds the JSON that BelriZaSdk.forwardAdImpression sends under "impression"; each setter writes
 * one key, so the last call for a key wins.
 */
package io.belriza

import org.json.JSONObject

/**
 * One shown ad, as the service receives it. Each setter returns this impression.
 */
class AdImpression(format: String, adUnit: String?) {
    /**
     * org.json's put with a null value removes the key, so a null ad unit or a null setter
     * argument leaves that key out or drops an earlier value.
     */
    internal val json: JSONObject = JSONObject().put("format", format).put("adUnit", adUnit)

    constructor(format: AdFormat, adUnit: String?) : this(format.label, adUnit)

    fun setRevenue(revenue: Money) = apply { json.put("revenue", revenue.toJson()) }

    fun setNetwork(network: String?) = apply { json.put("network", network) }

    fun setPlacement(placement: String?) = apply { json.put("placement", placement) }

    fun setTestGroup(testGroup: String?) = apply { json.put("testGroup", testGroup) }

    fun setSegmentName(segmentName: String?) = apply { json.put("segmentName", segmentName) }

    fun setInstanceName(instanceName: String?) = apply { json.put("instanceName", instanceName) }

    fun setBundleId(bundleId: String?) = apply { json.put("bundleId", bundleId) }
}
