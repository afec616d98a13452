/*
 * Reads the link's query once, at construction; the subclass adds validation.
 */
package io.belriza

import android.net.Uri

/**
 * The query parameters of the link that started the app.
 */
open class RetargetingParameters(val uri: Uri, private val alreadyInstalled: Boolean) {
    /**
     * Repeated names keep their first value, and queryParameterNames throws for a non-hierarchical
     * URI.
     */
    val parameters: Map<String, String> = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }

    val promotionParameter: String?
        get() = parameters["promotion"]

    /**
     * True when the app had been started before on this device.
     */
    fun wasAlreadyInstalled(): Boolean = alreadyInstalled
}
