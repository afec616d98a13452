/*
 * Parses the service's attribution answer eagerly: every field is read in the constructor, so a
 * missing required key or a malformed id throws here and the attribution future fails instead of
 * resolving. IdString carries the id and name that Campaign and Channel share; the optional fields
 * come back null.
 */
package io.belriza

import java.util.Date
import java.util.UUID
import org.json.JSONObject

/**
 * The service's attribution of this install, read from its answer.
 */
class AttributionResponse internal constructor(json: JSONObject) {
    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID, and getString
     * throws JSONException when the key is absent.
     */
    val userId: UUID = UUID.fromString(json.getString("userId"))
    val installId: UUID = UUID.fromString(json.getString("installId"))
    val userType: String = json.getString("userType")
    val type: String = json.getString("type")
    val campaign = Campaign(json.getJSONObject("campaign"))
    val channel = Channel(json.getJSONObject("channel"))
    val network = IdString(json.getJSONObject("network"))
    val sourceId = json.stringOrNull("sourceId")
    val sourceBundleId = json.stringOrNull("sourceBundleId")
    val sourcePlacement = json.stringOrNull("sourcePlacement")
    val adsetId = json.stringOrNull("adsetId")
    /**
     * isNull is true both for an absent key and for an explicit JSON null, so either gives no
     * recruiter.
     */
    val recruiter = if (json.isNull("recruiter")) null else Recruiter(json.getJSONObject("recruiter"))
    /**
     * The number is read as milliseconds since the epoch.
     */
    val createdAt = Date(json.getLong("createdAt"))

    open class IdString internal constructor(json: JSONObject) {
        val id: Int = json.getInt("id")
        val name: String = json.getString("name")
    }

    class Campaign internal constructor(json: JSONObject) : IdString(json) {
        val type: String = json.getString("type")
    }

    class Channel internal constructor(json: JSONObject) : IdString(json) {
        val isIncent: Boolean = json.getBoolean("incent")
    }

    /**
     * The user whose affiliate link brought this install.
     */
    class Recruiter internal constructor(json: JSONObject) {
        val advertiserId: String = json.getString("advertiserId")
        val userId: String = json.getString("userId")
        val packageId: String = json.getString("packageId")
        val platform: String = json.getString("platform")
    }

    // optString would turn an explicit null into "null".
    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
}
