/*
 * Insertion-ordered, and with returns this, so calls chain and change one object.
 */
package unnamed

/** Named values sent along with a log entry. */
class LogFields {
    val values = LinkedHashMap<String, Any?>()

    fun with(key: String, value: Any?): LogFields {
        values[key] = value
        return this
    }
}
