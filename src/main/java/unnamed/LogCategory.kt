/*
 * Its name is written as the category field of each log entry.
 */
package unnamed

enum class LogCategory {
    DEFAULT
}
