/*
 * Builds the JSON that publishEvent sends under "event"; the dimensions object is made up front so
 * addDimension can fill it.
 */
package io.belriza

import org.json.JSONObject

/**
 * A named app event with its dimensions, an optional measurement (one unit) and an optional value.
 */
class UserEvent(name: String) {
    internal val json: JSONObject = JSONObject().put("name", name).put("dimensions", JSONObject())

    fun addDimension(key: String, value: String?) {
        // JSONObject.NULL keeps a null dimension as a key, where put with null would drop it.
        json.getJSONObject("dimensions").put(key, value ?: JSONObject.NULL)
    }

    fun setMilliseconds(milliseconds: Double) = measure("milliseconds", milliseconds)

    fun setSeconds(seconds: Double) = measure("seconds", seconds)

    fun setCount(count: Double) = measure("count", count)

    fun setValue(value: Money) {
        json.put("value", value.toJson())
    }

    private fun measure(unit: String, amount: Double) {
        // One measurement at most: setSeconds(2.5) then setCount(3.0) leaves unit "count", amount
        // 3.0.
        json.put("measurement", JSONObject().put("unit", unit).put("amount", amount))
    }
}
