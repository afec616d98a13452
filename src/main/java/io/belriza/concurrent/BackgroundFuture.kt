package io.belriza.concurrent

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import unnamed.ThreadUtils

/**
 * Executes a [SuspendTask] in a blocking way.
 */
class BackgroundFuture(task: SuspendTask):
    FutureTask<Any?>(Callable {
        /**
         * Blocks the thread running this task until execute() completes. Its result or exception
         * becomes this Future's outcome.
         */
        runBlocking {
            task.execute()
        }
    }),
    Future<Any?> {

    override fun get(): Any? {
        assertNotMainThread()
        return super.get()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        assertNotMainThread()
        return super.get(timeout, unit)
    }

    // get() blocks until the task is done, so a main-thread call throws IllegalArgumentException
    // rather than freezing the UI.
    private fun assertNotMainThread() {
        require(!ThreadUtils.isMainThread()) {
            "Must not be called on the main application thread"
        }
    }

    /**
     * Runs this Future instance on the coroutine scoped by [Dispatchers.IO]
     */
    fun runInBackground() {
        // No reference to this scope is kept, so only cancel() on this Future can stop the run.
        CoroutineScope(Dispatchers.IO).launch {
            run()
        }
    }
}
