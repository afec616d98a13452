/*
 * Called on the main thread, through BundleUpdater's main-looper Handler.
 */
package unnamed

/** Told when no bundle has arrived 15 s after a check for an update began. */
interface CountDownListener {
    fun onCountDownFinished()
}
