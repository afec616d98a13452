/*
 * BackgroundFuture and CompletedFuture implement this; the result is untyped, so each BelriZaSdk
 * getter's comment says what to cast it to.
 */
package io.belriza

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * A Future that can also be awaited from a coroutine or settle a [Promise].
 */
interface AsyncFuture : Future<Any?> {
    suspend fun await(): Any?

    /**
     * Returns null when the result is not there within timeout.
     */
    suspend fun awaitOrNull(timeout: Long, unit: TimeUnit?): Any?

    /**
     * The promise is settled once, with the result or with the failure's cause.
     */
    fun registerPromiseCallback(promise: Promise)
}
