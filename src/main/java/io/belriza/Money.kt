/*
 * Serialized as amount and currency, for ad revenue and event values.
 */
package io.belriza

import org.json.JSONObject

class Money(private val amount: Double, private val currency: String) {
    internal fun toJson(): JSONObject = JSONObject().put("amount", amount).put("currency", currency)
}
