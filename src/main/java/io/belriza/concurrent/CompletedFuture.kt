/*
 * Wraps a value that is already known as an AsyncFuture. Every wait returns it at once and ignores
 * timeouts, and promises are resolved synchronously on the registering thread.
 */
package io.belriza.concurrent

import io.belriza.AsyncFuture
import io.belriza.Promise

import java.util.concurrent.TimeUnit

internal class CompletedFuture(private val result: Any?): AsyncFuture {

    override suspend fun await(): Any? {
        return result
    }

    override suspend fun awaitOrNull(timeout: Long, unit: TimeUnit?): Any? {
        return result
    }

    override fun get(): Any? = result

    override fun get(timeout: Long, unit: TimeUnit): Any? = result

    /**
     * Nothing is pending, so cancellation always fails and isCancelled stays false.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

    override fun isCancelled(): Boolean = false

    override fun isDone(): Boolean = true

    override fun registerPromiseCallback(promise: Promise) {
        promise.resolve(result)
    }
}
