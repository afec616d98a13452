/*
 * A link's parameters as read at launch, kept with the SDK that read them so validate() asks that
 * SDK's service; each validate() call starts a new background request.
 */
package io.belriza

import android.net.Uri

/**
 * Retargeting parameters as read from the link, before the service has validated them.
 */
class PreliminaryRetargetingParameters internal constructor(
        private val sdk: BelriZaSdk,
        uri: Uri,
        alreadyInstalled: Boolean
) : RetargetingParameters(uri, alreadyInstalled) {

    /**
     * Asks the service; the future gives a [ValidateResult], or fails when the service refuses.
     */
    fun validate(): AsyncFuture = sdk.validate(this)

    /**
     * Even a refused link carries the service's attribution; when valid, validParameters is a
     * fresh RetargetingParameters for the same link.
     */
    interface ValidateResult {
        fun attributionResponse(): AttributionResponse

        fun isValid(): Boolean

        /**
         * Null when the parameters are not valid.
         */
        fun validParameters(): RetargetingParameters?
    }
}
