/*
 * One process-wide holder that LogReporter reads afresh on each report and send; configure is the
 * only way to change the fields with private setters, all at once.
 */
package unnamed

/**
 * Where and as whom LogReporter sends its entries. The URLs are settings: runs point them at a
 * server on this machine.
 */
object LogConfig {
    @JvmStatic
    var prodUrl = "https://logs.service.example/v1/app-logs"

    @JvmStatic
    var sandboxUrl = "https://logs.sandbox.service.example/v1/app-logs"

    /**
     * Sent as JSON null while unset.
     */
    var advertisingId: String? = null
        private set
    var appId = ""
        private set
    var appVersion = ""
        private set
    var bundleVersion = ""
        private set
    var userId = ""
        private set
    /**
     * Sent as the raw Authorization header value.
     */
    var token = ""
        private set
    /** Null until configured: nothing is sent before that. */
    var baseUrl: String? = null
        private set
    /** Debug entries are kept only when true. */
    var debug = false
        private set
    /** Cached entries are sent only when true. */
    var autoSend = false
        private set
    /**
     * Gets every kept entry for Logcat, whether or not it is ever sent.
     */
    var handler: ActivityLogHandler? = null
        private set

    /**
     * A later call replaces every value, baseUrl included, so entries still cached go to the new
     * URL.
     */
    @JvmStatic
    fun configure(advertisingId: String?, appId: String, appVersion: String, bundleVersion: String, userId: String,
                  token: String, baseUrl: String, debug: Boolean, autoSend: Boolean, handler: ActivityLogHandler) {
        this.advertisingId = advertisingId
        this.appId = appId
        this.appVersion = appVersion
        this.bundleVersion = bundleVersion
        this.userId = userId
        this.token = token
        this.baseUrl = baseUrl
        this.debug = debug
        this.autoSend = autoSend
        this.handler = handler
    }
}
