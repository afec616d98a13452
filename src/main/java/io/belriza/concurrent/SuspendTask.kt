/*
 * A fun interface, so BelriZaSdk's background calls can pass plain lambdas.
 */
package io.belriza.concurrent

/**
 * Work that a [BackgroundFuture] runs; its result or exception becomes the future's outcome.
 */
fun interface SuspendTask {
    suspend fun execute(): Any?
}
