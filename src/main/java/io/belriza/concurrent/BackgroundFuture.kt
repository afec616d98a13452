/*
 * Adapts a suspending SuspendTask to the blocking Future API and to coroutine and promise callers.
 * The FutureTask body drives the task with runBlocking, so whichever thread calls run executes it.
 * runInBackground puts that work on an IO thread, while get, await and registerPromiseCallback
 * wait for its outcome.
 */
package io.belriza.concurrent

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import io.belriza.AsyncFuture
import io.belriza.Promise

import unnamed.ThreadUtils

/**
 * Executes a [SuspendTask] in a blocking way.
 */
class BackgroundFuture(task: SuspendTask):
    FutureTask<Any?>(Callable {
        /**
         * runBlocking bridges the suspend call into the synchronous Callable, blocking the running
         * thread until execute finishes; its return value becomes the future's result.
         */
        runBlocking {
            task.execute()
        }
    }),
    Future<Any?>, AsyncFuture {

    override fun get(): Any? {
        // The guard throws IllegalArgumentException before any waiting starts, so the main thread
        // is not parked here.
        assertNotMainThread()
        return super.get()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        assertNotMainThread()
        return super.get(timeout, unit)
    }

    private fun assertNotMainThread() {
        require(!ThreadUtils.isMainThread()) {
            "Must not be called on the main application thread"
        }
    }

    /**
     * Runs this Future instance on the coroutine scoped by [Dispatchers.IO]
     */
    fun runInBackground() {
        // FutureTask.run only executes while the task is still new, so a second call after a start
        // does not run the task again.
        CoroutineScope(Dispatchers.IO).launch {
            run()
        }
    }

    // Blocking get moves to an IO thread, which keeps the caller's dispatcher free and passes the
    // main-thread guard.
    override suspend fun await(): Any? = withContext(Dispatchers.IO) { get() }

    override suspend fun awaitOrNull(timeout: Long, unit: TimeUnit?): Any? = withContext(Dispatchers.IO) {
        // A null unit counts as milliseconds, so a timeout of 500 waits 500 ms; a timeout yields
        // null, the same as a task that returned null.
        try {
            get(timeout, unit ?: TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            null
        }
    }

    /**
     * Waits on an IO thread; a failed task rejects with the exception its work threw.
     */
    override fun registerPromiseCallback(promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = try {
                get()
            } catch (e: ExecutionException) {
                // Unwraps the failure so the promise sees the task's own exception rather than the
                // ExecutionException wrapper.
                promise.reject(e.cause ?: e)
                return@launch
            } catch (e: Exception) {
                // Also covers cancellation and interruption of the wait.
                promise.reject(e)
                return@launch
            }
            promise.resolve(result)
        }
    }
}
