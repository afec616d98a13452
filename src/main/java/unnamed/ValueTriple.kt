/*
 * Holds three nullable values as a serializable data class printed as (first, second, third).
 */
package unnamed

import java.io.Serializable

data class ValueTriple(val first: Any?, val second: Any?, val third: Any?) : Serializable {
    override fun toString(): String = "($first, $second, $third)"
}
