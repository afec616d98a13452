/*
 * Holds the reason text, which toString returns unchanged.
 */
package unnamed

/**
 * Why the service found preliminary retargeting parameters not valid.
 */
class ValidationError(val reason: String) {
    override fun toString(): String = reason
}
